/*
 * Stand-in for the platform class of that name: loggers that print to standard error, with "{}"
 * replaced by the args in order.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                String text = format;
                for (Object arg : args) {
                    text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.err.println("INFO " + type.getSimpleName() + " " + text);
            }

            @Override
            public void error(Throwable e) {
                System.err.println("ERROR " + type.getSimpleName() + " " + e);
            }
        };
    }
}
