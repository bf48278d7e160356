package cn.sylatec.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class StubServerTest {
    private final StubServer server = new StubServer(true);

    private JsonObject call(Req req) {
        return JsonParser.parseString(server.handle(req).text()).getAsJsonObject();
    }

    private String signIn(String user, String password) {
        JsonObject r = call(Req.of("POST", "/api/login", "username", user, "password", password));
        assertTrue(r.toString(), r.get("success").getAsBoolean());
        return r.get("token").getAsString();
    }

    @Test
    public void searchPagesThroughTheHitsAndEndsWithAnEmptyPage() {
        JsonObject p2 = call(Req.of("GET", "/app/drug/search/item/1", "keyword", "阿莫西林", "pageNum", "2", "pageSize", "1")).getAsJsonObject("data");
        assertEquals(2, p2.get("total").getAsInt());
        assertEquals("阿莫西林片", p2.getAsJsonArray("result").get(0).getAsJsonObject().get("cnName").getAsString());
        JsonObject p3 = call(Req.of("GET", "/app/drug/search/item/1", "keyword", "阿莫西林", "pageNum", "3", "pageSize", "1")).getAsJsonObject("data");
        assertEquals(0, p3.getAsJsonArray("result").size());
        // ingredient search (type 0) lists the ingredient, and its drugs come with type 2 and its id
        JsonObject inn = call(Req.of("GET", "/app/drug/search/item/0", "keyword", "布洛芬")).getAsJsonObject("data");
        assertEquals("102", inn.getAsJsonArray("result").get(0).getAsJsonObject().get("innId").getAsString());
        assertEquals(2, call(Req.of("GET", "/app/drug/search/item/2", "keyword", "布洛芬", "origid", "102"))
                .getAsJsonObject("data").get("total").getAsInt());
    }

    @Test
    public void favouritesAddAndDeleteInOneCallAndStayWithTheirAccount() {
        String li = signIn("doctor_li", "Passw0rd1");
        String wang = signIn("13800000002", "Passw0rd2");
        call(Req.of("POST", "/app/user/collector/integrated/1", "add", "1001,1002").header("DXY-AUTH-TOKEN", li));
        JsonObject r = call(Req.of("POST", "/app/user/collector/integrated/1", "add", "1005", "delete", "1001").header("DXY-AUTH-TOKEN", li));
        assertEquals("success", r.get("code").getAsString());
        JsonObject mine = call(Req.of("GET", "/app/user/collector/1").header("DXY-AUTH-TOKEN", li));
        assertEquals(2, mine.getAsJsonArray("data").size());
        assertEquals("阿莫西林片", mine.getAsJsonArray("data").get(0).getAsJsonObject().get("title").getAsString());
        assertEquals(0, call(Req.of("GET", "/app/user/collector/1").header("DXY-AUTH-TOKEN", wang)).getAsJsonArray("data").size());
        assertEquals("unauthorized", call(Req.of("GET", "/app/user/collector/1")).get("code").getAsString());
    }

    @Test
    public void signInChecksPasswordAndSmsCodeAndNobodyIsProUntilATestSaysSo() {
        assertFalse(call(Req.of("POST", "/api/login", "username", "doctor_li", "password", "wrong")).get("success").getAsBoolean());
        String key = call(Req.of("POST", "/api/login/v2/phoneCode", "phone", "13800000003")).get("message").getAsString();
        assertFalse(call(Req.of("POST", "/api/login/v2/phone", "phone", "13800000003", "code", "000000", "key", key)).get("success").getAsBoolean());
        JsonObject ok = call(Req.of("POST", "/api/login/v2/phone", "phone", "13800000003", "code", "112233", "key", key));
        assertEquals("pharm_zhao", ok.get("username").getAsString());
        String token = ok.get("token").getAsString();

        JsonObject init = call(Req.of("POST", "/app/user/init", "since", "0").header("DXY-AUTH-TOKEN", token)).getAsJsonObject("data");
        assertFalse(init.get("isProActive").getAsBoolean());
        // paying is never completed here: an order stays unpaid and the account stays not Pro
        call(Req.of("GET", "/app/user/pay/unifiedOrder", "orderType", "1", "channel", "wechat").header("DXY-AUTH-TOKEN", token));
        assertFalse(call(Req.of("GET", "/app/user/pro/stat").header("DXY-AUTH-TOKEN", token)).getAsJsonObject("data").get("isActive").getAsBoolean());

        call(Req.of("POST", "/__stub/pro", "username", "pharm_zhao", "expireDate", "2030-01-01"));
        init = call(Req.of("POST", "/app/user/init").header("DXY-AUTH-TOKEN", token)).getAsJsonObject("data");
        assertTrue(init.get("isProActive").getAsBoolean());
        assertEquals("2030-01-01", init.get("expireDate").getAsString());
        assertEquals(403, new StubServer(false).handle(Req.of("POST", "/__stub/pro", "username", "pharm_zhao")).status);
    }
}
