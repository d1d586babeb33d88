package S;

import android.content.Intent;

import app.result.ActivityResult;

/**
 * A launcher of the keyed result registry and the contract it launches under: Q parses a raw
 * result code and intent into the result its callback takes, here the ActivityResult itself.
 */
public class e_2 {
    public Object Q(int resultCode, Intent data) {
        return new ActivityResult(resultCode, data);
    }
}
