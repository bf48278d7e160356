/*
 * Response status with checks for expired-token codes and for success; an error left at 0 already
 * counts as success.
 */
package cn.sylatec.medicinehelper.common.model;

public class HttpStatus {
  public boolean tokenExpire() {
    return error == 7 || status == 7 || status == 10000 || status == 10002;
  }

  public int status;
  private boolean success;
  public int error;

  public boolean isSuccess() {
    return error == 0 || success;
  }
}
