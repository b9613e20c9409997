package com.misadex;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast status page (7.html) from the server of a live stream's URL: the scheme,
 * host and port are kept and the path becomes /7.html, so http://host:8000/;stream.mp3 gives
 * http://host:8000/7.html. The page's body is one line of seven comma-separated fields.
 */
final class UrlMetadataTask extends TrackInfoTask<String, StreamInfo> {

    interface ResultListener {

        /** Called once on the UI thread unless the task was cancelled; null means there is no usable status. */
        void onResult(StreamInfo info);

        /**
         * Called before onResult(null). Codes -1 (a text page without the status list) and -3 (a
         * malformed list) give the received page; -2 (a bad URL, an I/O error or a page that is not
         * text) gives the error message or the content type; an HTTP status other than 200 gives the
         * response message.
         */
        void onError(String html, int code);
    }

    private static final int MAX_CHARS = 16384;
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([\\w.:+-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(?:</body|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ENTITY = Pattern.compile("&(amp|lt|gt|quot|apos|#(\\d{1,6}));");

    private final ResultListener listener;
    private String errorText = "";
    private int errorCode;

    UrlMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params.length > 0 ? params[0] : null);
            if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol())) {
                return fail("", -2);
            }
            URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            // A SHOUTcast v1 server serves the page only to browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                String message = connection.getResponseMessage();
                return fail(message != null ? message : "", code > 0 ? code : -2);
            }
            String type = connection.getContentType();
            if (type != null && !type.toLowerCase(Locale.US).startsWith("text/")) {
                // The server streams audio instead.
                return fail(type, -2);
            }
            Matcher charset = CHARSET.matcher(String.valueOf(type));
            Reader reader = new InputStreamReader(connection.getInputStream(),
                    charset.find() ? charset.group(1) : "ISO-8859-1");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; page.length() < MAX_CHARS
                    && (n = reader.read(buffer, 0, Math.min(buffer.length, MAX_CHARS - page.length()))) != -1; ) {
                page.append(buffer, 0, n);
            }
            return parse(page.toString());
        } catch (IOException e) {
            return fail(e.getMessage() != null ? e.getMessage() : "", -2);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Example: "<body>12,1,40,100,9,128,Artist - Song, Pt. 2</body>" gives those seven fields. */
    private StreamInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        String text = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "").trim();
        if (text.indexOf(',') < 0) {
            return fail(page, -1);
        }
        // The song title, the last field, may itself contain commas.
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return fail(page, -3);
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return fail(page, -3);
        }
        return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                decode(fields[6]).trim());
    }

    private static String decode(String text) {
        Matcher entity = ENTITY.matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (entity.find()) {
            String name = entity.group(1);
            String c;
            if (entity.group(2) != null) {
                c = new String(Character.toChars(Integer.parseInt(entity.group(2))));
            } else {
                c = name.equals("amp") ? "&" : name.equals("lt") ? "<" : name.equals("gt") ? ">"
                        : name.equals("quot") ? "\"" : "'";
            }
            entity.appendReplacement(decoded, Matcher.quoteReplacement(c));
        }
        entity.appendTail(decoded);
        return decoded.toString();
    }

    private StreamInfo fail(String text, int code) {
        errorText = text;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(errorText, errorCode);
        }
        listener.onResult(info);
    }
}
