package com.vellatia.sdk.config;

/**
 * A class used as a keys for {@link UserPrefs} get/put methods.
 *
 * @param <T> Type marker used to propagate type info to the {@link UserPrefs}
 * get/put methods.
 */
public class PrefKey<T> {

    /**
     * All keys share one preferences file, so names must stay unique. LoginRequest and
     * SignInRequest also remove some of these by their literal names, so renaming a key here must
     * be matched there.
     */
    public static final PrefKey<String> userIdKey = new PrefKey<>("com.vellatia.sdk.user_service.user_id", String.class);

    public static final PrefKey<String> originalUserIdKey = new PrefKey<>("com.vellatia.sdk.user_service.original_user_id", String.class);

    public static final PrefKey<String> userInfoKey = new PrefKey<>("com.vellatia.sdk.user_service.user_info", String.class);

    public static final PrefKey<String> userEnvKey = new PrefKey<>("com.vellatia.sdk.user_service.user_env", String.class);

    public static final PrefKey<String> beforeLoginUserInfoKey = new PrefKey<>("com.vellatia.sdk.user_service.before_login_user_info", String.class);

    public static final PrefKey<String> deviceTokenKey = new PrefKey<>("com.vellatia.sdk.user_service.device_token", String.class);

    /** Key name. */
    public final String name;

    /** @param name Key name for Storage key type. */
    public PrefKey(String name, Class<T> type) {
        this.name = name;

    }

    @Override
    public String toString() {
        return "Key{" +
                "name='" + name + '\'' +
                ", type=" + String.class +
                '}';
    }

}
