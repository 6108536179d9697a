/*
 * Maps the active Spring profile to DEV, QA or PRD. When no profile is active, or the first one
 * matches none of them, it gives DEV. env() reads SpringContext on every call.
 */
package co.mivetra.boot.common.type;

import co.mivetra.boot.common.spring.SpringContext;

/**
 * 系统环境
 */
public enum SystemEnv {

    DEV("dev"),

    QA("qa"),

    PRD("prd");

    String env;

    SystemEnv(String env) {
        this.env = env;
    }

    public String getEnv() {
        return env;
    }

    public static SystemEnv env() {
        String[] activeProfiles = SpringContext.env().getActiveProfiles();
        if (activeProfiles.length == 0) {
            return DEV;
        }
        // Only the first active profile counts, so profiles "qa,prd" give QA.
        String activeProfile = activeProfiles[0];

        for (SystemEnv value : SystemEnv.values()) {
            if (value.getEnv().equals(activeProfile)) {
                return value;
            }
        }
        return DEV;
    }

    public static boolean isEnv(SystemEnv env) {
        return env().equals(env);
    }
}
