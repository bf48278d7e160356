/*
 * Unchecked error that carries a server code and message. isTokenInvalid matches two fixed codes
 * and isUnauthorized matches the literal "unauthorized". Both call equals on code, so code must be
 * set.
 */
package cn.sylatec.medicinehelper.common.network.exception;

public class ApiException extends RuntimeException {
    public String code;
    public String message;

    public ApiException() {}

    public ApiException(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isTokenInvalid() {
        return code.equals("TD0101010001") || code.equals("TD0101010004");
    }

    public boolean isUnauthorized() {
        return code.equals("unauthorized");
    }
}
