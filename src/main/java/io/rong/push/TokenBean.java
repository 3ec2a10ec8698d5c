package io.rong.push;

/**
 * A push token and the push type that issued it; stored as JSON by PushCacheHelper.
 */
public class TokenBean {

    private PushType type;
    private String token;

    public TokenBean() {
    }

    public TokenBean(PushType type, String token) {
        this.type = type;
        this.token = token;
    }

    public PushType getType() {
        return type;
    }

    public void setType(PushType type) {
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
