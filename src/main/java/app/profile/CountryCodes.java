/*
 * Guesses a country flag for a profile and a short display name from its raw link. Known countries
 * live in a static map from upper-case two-letter codes to lists of lower-case name fragments,
 * filled once in table order. flagFor uses a stored country code when there is one. Otherwise it
 * scans the link's URI fragment, first for any name fragment and then for any two-letter word that
 * is a map key, and passes the code to flagEmoji, which turns the two letters into regional
 * indicator characters. displayName and the country lookup job both read the link through
 * parseUri.
 */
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

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class CountryCodes {
    /**
     * Keys are codes such as "DE" and values are lists of lower-case substrings. LinkedHashMap
     * keeps the order of the table below, and that order decides which country wins when a
     * fragment contains names of more than one. The capacity is sized for the 42 entries.
     */
    public static final LinkedHashMap countries = new LinkedHashMap(MapsKt.mapCapacity(42));

    static {
        // Names are matched with a plain substring test, so a stem such as "росси" matches any
        // text that contains it.
        Pair[] entries = {new Pair("DE", CollectionsKt.listOf("germany", "deutschland", "герман")), new Pair("NL", CollectionsKt.listOf("netherlands", "holland", "нидерланд", "голланд")), new Pair("US", CollectionsKt.listOf("united states", "usa", "сша", "америк")), new Pair("GB", CollectionsKt.listOf("united kingdom", "britain", "англи", "британи")), new Pair("FR", CollectionsKt.listOf("france", "франци")), new Pair("FI", CollectionsKt.listOf("finland", "финлянд")), new Pair("SE", CollectionsKt.listOf("sweden", "швеци")), new Pair("RU", CollectionsKt.listOf("russia", "росси")), new Pair("PL", CollectionsKt.listOf("poland", "польш")), new Pair("TR", CollectionsKt.listOf("turkey", "türkiye", "турци")), new Pair("JP", CollectionsKt.listOf("japan", "япони")), new Pair("SG", CollectionsKt.listOf("singapore", "сингапур")), new Pair("CH", CollectionsKt.listOf("switzerland", "swiss", "швейцар")), new Pair("CA", CollectionsKt.listOf("canada", "канад")), new Pair("LV", CollectionsKt.listOf("latvia", "латви")), new Pair("LT", CollectionsKt.listOf("lithuania", "литв")), new Pair("EE", CollectionsKt.listOf("estonia", "эстони")), new Pair("UA", CollectionsKt.listOf("ukraine", "украин")), new Pair("KZ", CollectionsKt.listOf("kazakhstan", "казахстан")), new Pair("AM", CollectionsKt.listOf("armenia", "армени")), new Pair("GE", CollectionsKt.listOf("georgia", "грузи")), new Pair("AT", CollectionsKt.listOf("austria", "австри")), new Pair("IT", CollectionsKt.listOf("italy", "итали")), new Pair("ES", CollectionsKt.listOf("spain", "испани")), new Pair("NO", CollectionsKt.listOf("norway", "норвег")), new Pair("DK", CollectionsKt.listOf("denmark", "дани")), new Pair("CZ", CollectionsKt.listOf("czech", "чехи")), new Pair("RO", CollectionsKt.listOf("romania", "румын")), new Pair("HU", CollectionsKt.listOf("hungary", "венгри")), new Pair("IE", CollectionsKt.listOf("ireland", "ирланд")), new Pair("HK", CollectionsKt.listOf("hong kong", "hongkong", "гонконг")), new Pair("AU", CollectionsKt.listOf("australia", "австрали")), new Pair("IN", CollectionsKt.listOf("india", "инди")), new Pair("BR", CollectionsKt.listOf("brazil", "бразили")), new Pair("AE", CollectionsKt.listOf("emirates", "dubai", "оаэ", "эмират", "дубай")), new Pair("CN", CollectionsKt.listOf("china", "китай")), new Pair("MD", CollectionsKt.listOf("moldova", "молдов", "молдави")), new Pair("BY", CollectionsKt.listOf("belarus", "беларус", "белорус")), new Pair("RS", CollectionsKt.listOf("serbia", "серби")), new Pair("BG", CollectionsKt.listOf("bulgaria", "болгар")), new Pair("GR", CollectionsKt.listOf("greece", "греци", "греч")), new Pair("PT", CollectionsKt.listOf("portugal", "португал"))};
        for (int i = 0; i < entries.length; i++) {
            Pair entry = entries[i];
            countries.put(entry.getFirst(), entry.getSecond());
        }
    }

    /**
     * When profile.country is non-null and not blank, returns its flag without checking it against
     * the map; flagEmoji still gives the globe if it is not two ASCII letters. Otherwise it
     * derives a code from the link fragment. It returns the globe when the link does not parse,
     * has no fragment, or nothing matches.
     */
    public static String flagFor(Profile profile) {
        String country = profile.country;
        if (country != null && (country = StringsKt.isBlank(country) ? null : country) != null) {
            return flagEmoji(country);
        }
        String raw = profile.raw;
        Intrinsics.checkNotNullParameter(raw, "raw");
        Uri uri = parseUri(raw);
        String fragment = uri != null ? uri.getFragment() : null;
        if (fragment == null) {
            fragment = "";
        }
        // A blank fragment skips both searches and falls straight through to the globe.
        if (!StringsKt.isBlank(fragment)) {
            // Lower-casing with Locale.ROOT keeps the text comparable with the lower-case names
            // and the a-z split pattern whatever the device locale is.
            String lowerCase = fragment.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            // First look for a known country name in the fragment
            for (Map.Entry entry : (Set<Map.Entry>) countries.entrySet()) {
                List<String> names = (List<String>) entry.getValue();
                if (names != null && names.isEmpty()) {
                    continue;
                }
                for (String name : names) {
                    // The first match in map order wins, so a fragment "germany 2" returns the DE
                    // flag before any later entry is tried.
                    if (StringsKt.contains(lowerCase, name, false)) {
                        return flagEmoji((String) entry.getKey());
                    }
                }
            }
            // Then look for a two-letter word that is a known country code
            Pattern pattern = Pattern.compile("[^a-z]+");
            Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
            // Splits on runs of characters outside a-z, so digits, punctuation, spaces and
            // non-Latin letters all separate words. For example, "server-nl-01" splits into
            // "server", "nl" and "", because "-01" is a single separator run, and "nl" upper-cased
            // is the key "NL".
            Matcher matcher = pattern.matcher(lowerCase);
            Iterable words;
            // With no separator the whole string is one word, so a fragment of exactly "fr" still
            // qualifies.
            if (matcher.find()) {
                ArrayList arrayList = new ArrayList();
                int start = 0;
                do {
                    arrayList.add(lowerCase.subSequence(start, matcher.start()).toString());
                    start = matcher.end();
                } while (matcher.find());
                // Adds the text after the last separator, which is empty when the string ends in
                // one.
                arrayList.add(lowerCase.subSequence(start, lowerCase.length()).toString());
                words = arrayList;
            } else {
                words = CollectionsKt.listOf(lowerCase.toString());
            }
            ArrayList arrayList2 = new ArrayList();
            for (Object next : words) {
                // Only two-letter words can be country codes.
                if (((String) next).length() == 2) {
                    arrayList2.add(next);
                }
            }
            for (Object next : arrayList2) {
                String upperCase = ((String) next).toUpperCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                // A two-letter word that is not a key, such as "ab", is skipped and later words
                // still get tried.
                if (countries.containsKey(upperCase)) {
                    return flagEmoji(upperCase);
                }
            }
        }
        return "🌐";
    }

    /**
     * Prefers the fragment text before the first "-", falling back to the whole fragment when
     * StringsKt.isBlank rejects that part. Without a fragment it uses the host.
     */
    public static String displayName(String raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        Uri uri = parseUri(raw);
        String fragment = uri != null ? uri.getFragment() : null;
        // A blank fragment is treated like a missing one, so the host is used instead.
        if (fragment != null && StringsKt.isBlank(fragment)) {
            fragment = null;
        }
        if (fragment != null) {
            // Use the part of the fragment before the first dash
            int dash = StringsKt.indexOf(fragment, "-", 0, false);
            String prefix;
            if (dash == -1) {
                prefix = fragment;
            } else {
                // For a fragment "Amsterdam - 1" the prefix is "Amsterdam ", which trims to
                // "Amsterdam".
                prefix = fragment.substring(0, dash);
                Intrinsics.checkNotNullExpressionValue(prefix, "substring(...)");
            }
            String name = StringsKt.trim((CharSequence) prefix).toString();
            // A fragment that starts with a dash, such as "-main", leaves an empty prefix, so the
            // whole "-main" is returned.
            return !StringsKt.isBlank(name) ? name : fragment;
        }
        String host = uri != null ? uri.getHost() : null;
        // Uri.getPort gives -1 when the link has no port, so only a real port is appended.
        int port = uri != null ? uri.getPort() : -1;
        if (host == null) {
            // When the link does not parse or has no host, the name is the first 24 characters of
            // the raw link.
            return StringsKt.take(raw, 24);
        }
        if (port > 0) {
            return host + ":" + port;
        }
        return host;
    }

    /**
     * Trims before parsing. Any Throwable from parsing is swallowed and reported as null, which
     * callers treat as having no fragment and no host.
     */
    public static Uri parseUri(String value) {
        try {
            return Uri.parse(StringsKt.trim((CharSequence) value).toString());
        } catch (Throwable e) {
            ResultKt.createFailure(e);
            return null;
        }
    }

    // Turns a two-letter country code into its regional indicator flag
    public static String flagEmoji(String code) {
        // Any code not exactly two characters long, including the empty string, gets the globe.
        if (code.length() != 2) {
            return "🌐";
        }
        String upperCase = code.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        char letter = upperCase.charAt(0);
        // '[' is the character right after 'Z', so both letters must be A to Z after upper-casing.
        // The assignment reuses letter to hold the second character.
        if ('A' > letter || letter >= '[' || 'A' > (letter = upperCase.charAt(1)) || letter >= '[') {
            return "🌐";
        }
        // Adding 127397 to an upper-case letter gives its regional indicator code point, so 'D'
        // (68) becomes 127465. Both values are above U+FFFF, so toChars returns a surrogate pair
        // and the flag is four chars long.
        char[] chars = Character.toChars(upperCase.charAt(0) + 127397);
        char[] chars2 = Character.toChars(upperCase.charAt(1) + 127397);
        Intrinsics.checkNotNull(chars);
        String first = new String(chars);
        Intrinsics.checkNotNull(chars2);
        return first.concat(new String(chars2));
    }
}
