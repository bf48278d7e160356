package cn.sylatec.sso.v2.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Every answer of the account server: success, and on failure an error code and a message for the
 * user. Some calls return their one value (a key, a phone number) in message.
 */
public class SSOBaseBean {
    public boolean success;
    public String message;
    /**
     * The numeric error code; a server that puts its message text here leaves it 0.
     */
    @JsonAdapter(ErrorCode.class)
    public int error;

    static final class ErrorCode extends TypeAdapter<Integer> {
        @Override
        public void write(JsonWriter out, Integer value) throws IOException {
            out.value(value);
        }

        @Override
        public Integer read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NUMBER) {
                return in.nextInt();
            }
            in.skipValue();
            return 0;
        }
    }
}
