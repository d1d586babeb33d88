package app.profile;

import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps two-letter country codes to lowercase English and Russian name fragments. Several fragments
 * are word stems rather than whole words.
 */
public abstract class CountryCodes {
    /**
     * Insertion order is kept, so when a fragment names several countries, the entry listed first
     * here wins.
     */
    public static final LinkedHashMap countries = new LinkedHashMap(U0.h.g0(42));

    static {
        T0.c_2[] entries = {new T0.c_2("DE", U0.c_2.h0("germany", "deutschland", "герман")), new T0.c_2("NL", U0.c_2.h0("netherlands", "holland", "нидерланд", "голланд")), new T0.c_2("US", U0.c_2.h0("united states", "usa", "сша", "америк")), new T0.c_2("GB", U0.c_2.h0("united kingdom", "britain", "англи", "британи")), new T0.c_2("FR", U0.c_2.h0("france", "франци")), new T0.c_2("FI", U0.c_2.h0("finland", "финлянд")), new T0.c_2("SE", U0.c_2.h0("sweden", "швеци")), new T0.c_2("RU", U0.c_2.h0("russia", "росси")), new T0.c_2("PL", U0.c_2.h0("poland", "польш")), new T0.c_2("TR", U0.c_2.h0("turkey", "türkiye", "турци")), new T0.c_2("JP", U0.c_2.h0("japan", "япони")), new T0.c_2("SG", U0.c_2.h0("singapore", "сингапур")), new T0.c_2("CH", U0.c_2.h0("switzerland", "swiss", "швейцар")), new T0.c_2("CA", U0.c_2.h0("canada", "канад")), new T0.c_2("LV", U0.c_2.h0("latvia", "латви")), new T0.c_2("LT", U0.c_2.h0("lithuania", "литв")), new T0.c_2("EE", U0.c_2.h0("estonia", "эстони")), new T0.c_2("UA", U0.c_2.h0("ukraine", "украин")), new T0.c_2("KZ", U0.c_2.h0("kazakhstan", "казахстан")), new T0.c_2("AM", U0.c_2.h0("armenia", "армени")), new T0.c_2("GE", U0.c_2.h0("georgia", "грузи")), new T0.c_2("AT", U0.c_2.h0("austria", "австри")), new T0.c_2("IT", U0.c_2.h0("italy", "итали")), new T0.c_2("ES", U0.c_2.h0("spain", "испани")), new T0.c_2("NO", U0.c_2.h0("norway", "норвег")), new T0.c_2("DK", U0.c_2.h0("denmark", "дани")), new T0.c_2("CZ", U0.c_2.h0("czech", "чехи")), new T0.c_2("RO", U0.c_2.h0("romania", "румын")), new T0.c_2("HU", U0.c_2.h0("hungary", "венгри")), new T0.c_2("IE", U0.c_2.h0("ireland", "ирланд")), new T0.c_2("HK", U0.c_2.h0("hong kong", "hongkong", "гонконг")), new T0.c_2("AU", U0.c_2.h0("australia", "австрали")), new T0.c_2("IN", U0.c_2.h0("india", "инди")), new T0.c_2("BR", U0.c_2.h0("brazil", "бразили")), new T0.c_2("AE", U0.c_2.h0("emirates", "dubai", "оаэ", "эмират", "дубай")), new T0.c_2("CN", U0.c_2.h0("china", "китай")), new T0.c_2("MD", U0.c_2.h0("moldova", "молдов", "молдави")), new T0.c_2("BY", U0.c_2.h0("belarus", "беларус", "белорус")), new T0.c_2("RS", U0.c_2.h0("serbia", "серби")), new T0.c_2("BG", U0.c_2.h0("bulgaria", "болгар")), new T0.c_2("GR", U0.c_2.h0("greece", "греци", "греч")), new T0.c_2("PT", U0.c_2.h0("portugal", "португал"))};
        // The bound must equal the number of entries above, which is 42.
        for (int i = 0; i < 42; i++) {
            T0.c_2 entry = entries[i];
            countries.put(entry.a, entry.b);
        }
    }

    /**
     * Checks in order: the stored country, then a known name in the URI fragment, then a
     * two-letter word that is a known code. If none match, it returns the globe.
     */
    public static String flagFor(Profile profile) {
        String country = profile.country;
        if (country != null && (country = k1.d.B(country) ? null : country) != null) {
            return flagEmoji(country);
        }
        String raw = profile.raw;
        e1.h.e(raw, "raw");
        Uri uri = parseUri(raw);
        String fragment = uri != null ? uri.getFragment() : null;
        if (fragment == null) {
            fragment = "";
        }
        if (!k1.d.B(fragment)) {
            // Locale.ROOT keeps the case mapping independent of the device locale.
            String lowerCase = fragment.toLowerCase(Locale.ROOT);
            e1.h.d(lowerCase, "toLowerCase(...)");
            // First look for a known country name in the fragment
            for (Map.Entry entry : (Set<Map.Entry>) countries.entrySet()) {
                List<String> names = (List<String>) entry.getValue();
                if (names != null && names.isEmpty()) {
                    continue;
                }
                for (String name : names) {
                    if (k1.d.x(lowerCase, name)) {
                        return flagEmoji((String) entry.getKey());
                    }
                }
            }
            // Then look for a two-letter word that is a known country code
            Pattern pattern = Pattern.compile("[^a-z]+");
            e1.h.d(pattern, "compile(...)");
            Matcher matcher = pattern.matcher(lowerCase);
            Iterable words;
            if (matcher.find()) {
                ArrayList arrayList = new ArrayList();
                int start = 0;
                do {
                    arrayList.add(lowerCase.subSequence(start, matcher.start()).toString());
                    start = matcher.end();
                } while (matcher.find());
                arrayList.add(lowerCase.subSequence(start, lowerCase.length()).toString());
                words = arrayList;
            } else {
                words = S.e_2.D(lowerCase.toString());
            }
            ArrayList arrayList2 = new ArrayList();
            for (Object next : words) {
                // Only two-letter words are tried, in fragment order. The first that is a key in
                // countries wins.
                if (((String) next).length() == 2) {
                    arrayList2.add(next);
                }
            }
            for (Object next : arrayList2) {
                String upperCase = ((String) next).toUpperCase(Locale.ROOT);
                e1.h.d(upperCase, "toUpperCase(...)");
                if (countries.containsKey(upperCase)) {
                    return flagEmoji(upperCase);
                }
            }
        }
        return "🌐";
    }

    /**
     * Prefers the fragment text before the first "-", falling back to the whole fragment when
     * k1.d.B rejects that part. Without a fragment it uses the host.
     */
    public static String displayName(String raw) {
        e1.h.e(raw, "raw");
        Uri uri = parseUri(raw);
        String fragment = uri != null ? uri.getFragment() : null;
        if (fragment != null && k1.d.B(fragment)) {
            fragment = null;
        }
        if (fragment != null) {
            // Use the part of the fragment before the first dash
            int dash = k1.d.A(0, 6, fragment, "-", false);
            String prefix;
            if (dash == -1) {
                prefix = fragment;
            } else {
                prefix = fragment.substring(0, dash);
                e1.h.d(prefix, "substring(...)");
            }
            String name = k1.d.G(prefix).toString();
            return !k1.d.B(name) ? name : fragment;
        }
        String host = uri != null ? uri.getHost() : null;
        int port = uri != null ? uri.getPort() : -1;
        if (host == null) {
            return k1.d.E(24, raw);
        }
        // Uri.getPort returns -1 when no port is written, so only an explicit port is appended.
        if (port > 0) {
            return host + ":" + port;
        }
        return host;
    }

    /**
     * Returns null when parsing throws, so every caller must handle null.
     */
    public static Uri parseUri(String value) {
        try {
            return Uri.parse(k1.d.G(value).toString());
        } catch (Throwable e) {
            S.e_2.q(e);
            return null;
        }
    }

    // Turns a two-letter country code into its regional indicator flag
    public static String flagEmoji(String code) {
        if (code.length() != 2) {
            return "🌐";
        }
        String upperCase = code.toUpperCase(Locale.ROOT);
        e1.h.d(upperCase, "toUpperCase(...)");
        char letter = upperCase.charAt(0);
        // '[' is the character after 'Z', so only the letters A–Z pass.
        if ('A' > letter || letter >= '[' || 'A' > (letter = upperCase.charAt(1)) || letter >= '[') {
            return "🌐";
        }
        // 127397 is U+1F1E6 minus 'A', which maps A–Z onto the regional indicator letters. For
        // example, "DE" becomes U+1F1E9 U+1F1EA. Each of these lies above U+FFFF and takes a
        // surrogate pair.
        char[] chars = Character.toChars(upperCase.charAt(0) + 127397);
        char[] chars2 = Character.toChars(upperCase.charAt(1) + 127397);
        e1.h.b(chars);
        String first = new String(chars);
        e1.h.b(chars2);
        return first.concat(new String(chars2));
    }
}
