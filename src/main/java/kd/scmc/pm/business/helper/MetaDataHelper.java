/*
 * Looks up an operation's display name in the classpath resource operations.properties under the
 * key entityNumber.opKey, and reads the file again on every call.
 */
package kd.scmc.pm.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 元数据助手
 */
public class MetaDataHelper {
    /** 操作显示名称，取自 operations.properties 的 entity.opKey */
    public static String getOpName(String entityNumber, String opKey) {
        Properties operations = new Properties();
        try (InputStream in = MetaDataHelper.class.getResourceAsStream("/operations.properties")) {
            // Read as UTF-8 because Properties.load on a plain stream assumes ISO-8859-1, which
            // would garble non-ASCII names. A key that is not present gives null.
            operations.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return operations.getProperty(entityNumber + "." + opKey);
    }
}
