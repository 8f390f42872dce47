/*
 * Holds a Firebase token, a uuid and a version name, and is passed whole as the request body of
 * ApiService.sendToken.
 */
package panel.basina.basina.api;

public class TokenRequest {
    private String firebaseToken;
    private String uuid;
    private String versionName;

    public TokenRequest(String firebaseToken,String uuid,String versionName) {
        this.firebaseToken = firebaseToken;
        this.uuid = uuid;
        this.versionName = versionName;
    }

    public String getToken() {
        return firebaseToken;
    }
    /**
     * Despite its name, this getter returns the versionName field, and setVersionCode writes that
     * same field.
     */
    public String getVersionCode() {
        return versionName;
    }

    public void setToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVersionCode(String versionCode) {
        this.versionName = versionCode;
    }
}
