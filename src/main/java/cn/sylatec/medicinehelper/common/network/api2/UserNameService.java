package cn.sylatec.medicinehelper.common.network.api2;

import com.google.gson.o;

import io.a.l;

import retrofit2.http.GET;
import retrofit2.http.Path;

public interface UserNameService {
    @GET("snsapi/username/{USR_NAME}")
    l<o> getUserByName(@Path("USR_NAME")
                        String usrName);
}
