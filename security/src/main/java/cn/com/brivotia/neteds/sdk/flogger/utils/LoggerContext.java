package cn.com.brivotia.neteds.sdk.flogger.utils;

import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.config.ClientConfiguration;

/**
 * Logging switches. A key is looked up as a system property first, then in the SDK settings file
 * (see ClientConfiguration).
 */
public final class LoggerContext {

    private LoggerContext() {
    }

    /**
     * @return the switch as a boolean ("true" ignoring case), or the default when it is not set
     */
    public static boolean getConfigByBoolean(String key, boolean defaultValue) {
        // A system property wins. A blank one falls through to the settings file.
        String value = System.getProperty(key);
        if (StringUtil.isBlank(value)) {
            value = BeanFactory.getBean(ClientConfiguration.class).getProperty(key);
        }
        // Any non-blank value other than "true", for example "yes", gives false. The default
        // applies only when the switch is missing or blank.
        return StringUtil.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
