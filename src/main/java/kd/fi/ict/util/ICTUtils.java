/*
 * Gives date bounds in the JVM default zone and reads the book types to work with. Both date
 * methods build a local date-time from today's date and convert it through the system default
 * zone, so their results follow the server's zone setting. The book type lookup prefers a comma
 * list under booktypes in ict-config.properties on the classpath. It falls back to every main book
 * type only when that list yields no ids.
 */
package kd.fi.ict.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 内部交易工具
 */
public class ICTUtils {

    /**
     * 当天 23:59:59
     */
    public static Date getEndCurTime() {
        // Second precision only: the result has zero nanoseconds.
        return toDate(LocalDate.now().atTime(23, 59, 59));
    }

    /**
     * days 天前的零点
     */
    public static Date getBeforeCurTimeByDays(int days) {
        // days 0 gives today's midnight, days 2 on the 10th gives midnight of the 8th, and a
        // negative value moves forward.
        return toDate(LocalDate.now().minusDays(days).atStartOfDay());
    }

    private static Date toDate(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 配置文件 ict-config.properties 中 booktypes 的账簿类型id，未配置时取主账簿类型
     */
    public static List<Long> getAcctBooksTypesOrDefaultByConfig() {
        Properties config = new Properties();
        try (InputStream in = ICTUtils.class.getResourceAsStream("/ict-config.properties")) {
            // A missing file leaves config empty, so the main book type default below applies.
            if (in != null) {
                config.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Long> bookTypeIds = new ArrayList<>();
        // The default empty string splits into one blank element, which the blank check drops; a
        // value of " 3, ,5" gives [3, 5].
        for (String id : config.getProperty("booktypes", "").split(",")) {
            if (!id.isBlank()) {
                // A non-numeric entry throws NumberFormatException instead of being skipped.
                bookTypeIds.add(Long.valueOf(id.trim()));
            }
        }
        // An empty list triggers the main-book fallback, whether the file is missing, has no key
        // or lists only blanks.
        if (bookTypeIds.isEmpty()) {
            QFilter filter = new QFilter("ismainbook", "=", Boolean.TRUE);
            for (DynamicObject bookType : BusinessDataServiceHelper.load("bd_accountbookstype", "id", filter.toArray())) {
                bookTypeIds.add(bookType.getLong("id"));
            }
        }
        return bookTypeIds;
    }
}
