/*
 * Declares one Retrofit GET that looks up a user by name, placing the name into the path and
 * returning raw JSON.
 */
package cn.sylatec.medicinehelper.common.network.api2;

import com.google.gson.JsonObject;
import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface UserNameService {
    @GET("snsapi/username/{USR_NAME}")
    Observable<JsonObject> getUserByName(@Path("USR_NAME")
                        String usrName);
}
