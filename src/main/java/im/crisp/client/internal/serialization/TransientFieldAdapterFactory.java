/*
 * Gson adapter factory that wraps the normal adapter for one model class and lets subclasses edit
 * the JSON tree around it. On write, the delegate turns the value into a tree, beforeWrite edits
 * it and the tree is then written out. On read, a tree is parsed and converted by the delegate,
 * and afterRead then receives both the tree and the result.
 */
package im.crisp.client.internal.serialization;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class TransientFieldAdapterFactory<C> implements TypeAdapterFactory {

    private final Class<C> modelClass;

    public TransientFieldAdapterFactory(Class<C> modelClass) {
        this.modelClass = modelClass;
    }

    @Nullable
    private TypeAdapter<C> createAdapter(@NonNull Gson gson, @NonNull TypeToken<C> type) {
        // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would use
        // without it and the wrapper never calls itself.
        TypeAdapter<C> delegate = gson.getDelegateAdapter(this, type);
        TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(TypeToken.get(JsonElement.class));

        return new TypeAdapter<C>() {
            @Override
            public void write(@NonNull JsonWriter out, C value) throws IOException {
                // convert value to JsonElement
                JsonElement valueJson = delegate.toJsonTree(value);

                // beforeWrite runs before the tree is written, so any change it makes to valueJson
                // reaches the output.
                beforeWrite(value, valueJson);
                // write the data
                elementAdapter.write(out, valueJson);
            }

            @Nullable
            @Override
            public C read(@NonNull JsonReader in) throws IOException {
                JsonElement deserialized = elementAdapter.read(in);
                // convert tree to value
                C target = delegate.fromJsonTree(deserialized);
                // afterRead receives the same tree the value was built from, so it can read keys
                // the delegate ignored.
                afterRead(deserialized, target);
                return target;
            }
        };
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public final <T> TypeAdapter<T> create(@NonNull Gson gson, @NonNull TypeToken<T> type) {
        // Only an exact raw-type match is handled. Subclasses of modelClass and all other types
        // get null, which makes Gson try the next factory.
        return type.getRawType() == modelClass ? (TypeAdapter<T>) createAdapter(gson, (TypeToken<C>) type) : null;
    }

    public abstract void beforeWrite(@NonNull C source, @NonNull JsonElement toSerialize);

    public abstract void afterRead(@NonNull JsonElement deserialized, @NonNull C target);

}
