/*
 * Builds a Retrofit instance for a ServerType from three parts: the base URL from
 * ApiUrls.getUrlByType, an OkHttpClient from HttpClientFactory, and a Gson converter paired with
 * the RxJava2 call adapter. The public overloads differ only in which HttpClientFactory overload
 * supplies the client, and all of them end in the private builder. For TYPE_NEW_DRUGS, Gson gets
 * NullSafeResponseAdapterFactory. That factory strips the code/data/message envelope and throws
 * ApiException for a non-success code during conversion, so callers receive the inner data or a
 * failed call.
 */
package cn.sylatec.medicinehelper.common.network;

import android.content.Context;

import cn.sylatec.medicinehelper.common.network.client.HttpClientFactory;
import cn.sylatec.medicinehelper.common.network.exception.ApiException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitProvider {

    public static Retrofit createRetrofit(Context context, ApiUrls.ServerType serverType) {
        // This client uses 20-second timeouts with AppHeaderInterceptor and ContextInterceptor for
        // every type. TYPE_NEW_DRUGS built here therefore gets the unwrapping Gson but no signing
        // or JSON headers.
        return createRetrofit(serverType, HttpClientFactory.createClient(context));
    }

    /**
     * serverType reaches the client factory only when clientForServerType is true; only then does
     * TYPE_NEW_DRUGS get JSON headers and SignInterceptor.
     */
    public static Retrofit createRetrofit(Context context, ApiUrls.ServerType serverType, boolean clientForServerType) {
        return createRetrofit(serverType, clientForServerType ? HttpClientFactory.createClient(context, serverType) : HttpClientFactory.createClient(context));
    }

    public static Retrofit createRetrofit(Context context, ApiUrls.ServerType serverType, int connectTimeOut) {
        // A connectTimeOut above 100 is read as milliseconds, otherwise as seconds. Read and write
        // timeouts are fixed at 1000 in that same unit.
        return createRetrofit(serverType, HttpClientFactory.createClient(context, connectTimeOut));
    }

    public static Retrofit createRetrofit(Context context, ApiUrls.ServerType serverType, int connectTimeOut, boolean clientForServerType) {
        return createRetrofit(serverType, clientForServerType ? HttpClientFactory.createClient(context, connectTimeOut, serverType) : HttpClientFactory.createClient(context, connectTimeOut));
    }

    private static Retrofit createRetrofit(ApiUrls.ServerType serverType, OkHttpClient okHttpClient) {
        // A fresh Gson is built on every call. Types other than TYPE_NEW_DRUGS get a default Gson.
        String baseUrl = ApiUrls.getUrlByType(serverType);
        GsonBuilder gsonBuilder = new GsonBuilder();

        //新版药学接口需要解包装响应结构
        if (serverType == ApiUrls.ServerType.TYPE_NEW_DRUGS) {
            // With serializeNulls, request bodies that Retrofit writes through this Gson send null
            // fields as JSON null instead of dropping them.
            gsonBuilder.serializeNulls();
            gsonBuilder.registerTypeAdapterFactory(new NullSafeResponseAdapterFactory());
        }
        Gson gson = gsonBuilder.create();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build();
    }

    /**
     * Gson consults registered factories for top-level types and for field types alike. Any nested
     * JSON object that carries all three envelope keys is therefore unwrapped too.
     * getDelegateAdapter skips this factory, so the delegate is the adapter Gson would otherwise
     * use.
     */
    public static class NullSafeResponseAdapterFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            // The element adapter reads the raw tree, so the envelope can be inspected before
            // typed conversion.
            TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            return createNullSafeAdapter(delegate, elementAdapter);
        }

        private <E> TypeAdapter<E> createNullSafeAdapter(TypeAdapter<E> delegate, TypeAdapter<JsonElement> elementAdapter) {
            //新的TypeAdapter
            TypeAdapter<E> ret = new TypeAdapter<E>() {
                @Override
                public void write(JsonWriter jsonWriter, E e) throws IOException {
                    //直接让原本的适配器去处理
                    if (e == null) {
                        jsonWriter.nullValue();
                    } else {
                        delegate.write(jsonWriter, e);
                    }
                }

                @Override
                public E read(JsonReader jsonReader) throws IOException {
                    //解析的时候防御空对象的发生
                    if (jsonReader.peek() == JsonToken.NULL) {
                        jsonReader.nextNull();
                        return null;
                    }
                    // The whole value is buffered as a JsonElement tree. Only then does the
                    // delegate convert it through fromJsonTree.
                    JsonElement jsonTree = elementAdapter.read(jsonReader);
                    /*Response    新药答复
                        code	错误码
                        data	数据（根据不同的请求，收到的数据会有所差异)
                        message	当发生错误时，错误信息
                    */

                    //如果满足为jsonObject对象，检查是否满足正式响应结构，如果不满足响应结构，不作处理
                    jsonTree = unwrapResponse(jsonTree);
                    // Example: {"code":"success","data":{"id":1},"message":""} is converted from
                    // {"id":1}. A JSON array or primitive reaches the delegate unchanged.
                    return delegate.fromJsonTree(jsonTree);

                }
            };

            // nullSafe adds null handling around the wrapper for both reading and writing.
            return ret.nullSafe();
        }

        private JsonElement unwrapResponse(JsonElement jsonTree) {
            if (!jsonTree.isJsonObject()) {//不为JsonObject时原样返回
                return jsonTree;
            }
            //检查JsonObject对象数据结构体
            JsonObject jsonObject = jsonTree.getAsJsonObject();
            // All three keys must be present. An object that lacks message is passed through
            // whole, even when its code is not success.
            if (jsonObject.has("code") && jsonObject.has("data")
                    && jsonObject.has("message")) {//数据体结构检查
                // The match is exact and case-sensitive, so a code of "SUCCESS" throws. The
                // ApiException escapes read and fails the conversion of the response.
                if (!jsonObject.get("code").getAsString().equals("success")) {//code不为success的错误情况
                    String code = jsonObject.get("code").getAsString();
                    String msg = jsonObject.get("message").getAsString();
                    throw new ApiException(code, msg);
                } else {
                    //code正常时
                    if (jsonObject.has("data")) {//可以获取响应数据
                        JsonElement data = jsonObject.get("data");
                        // A null data becomes {}, so the delegate builds an empty object instead
                        // of returning null.
                        if (data == JsonNull.INSTANCE) {//data为null时替换为空对象
                            data = new JsonObject();
                        }
                        jsonTree = data;
                    }
                }
            }
            return jsonTree;
        }
    }
}
