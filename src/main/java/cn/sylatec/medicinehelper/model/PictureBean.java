/*
 * Upload response that holds a data string and a success flag.
 */
package cn.sylatec.medicinehelper.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class PictureBean {

    public String data;//图片地址
    public boolean success;//状态

    /**
     * Parses json as a list of PictureUrlBean and returns the first entry; a null or empty list
     * yields null, so callers must check for it.
     */
    public static PictureUrlBean getPicUrl(String json){
        Gson gson = new Gson();
        Type listType = new TypeToken<List<PictureUrlBean>>(){}.getType();
        List<PictureUrlBean> urlBeans = gson.fromJson(json, listType);
        if (urlBeans!=null&&urlBeans.size()>0){
            return urlBeans.get(0);
        }else {
            return null;
        }
    }

    public class PictureUrlBean{
        public String picPath;//本地路径
        public String picUrl;//上传的服务器路径
    }
}
