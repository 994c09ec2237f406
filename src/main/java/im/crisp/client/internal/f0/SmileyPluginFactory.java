package im.crisp.client.internal.f0;

import androidx.annotation.NonNull;

public final class SmileyPluginFactory implements nd.c_2 {

    @NonNull
    @Override
    public final nd.a_2 f(@NonNull ea.a_2 input) {
        // Every call returns a new SmileyParser over the given input.
        return new SmileyParser(input);
    }
}
