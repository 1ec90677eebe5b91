/*
 * Runs a small HTTP server on a background thread so a browser on the same network can upload book
 * files and view or clear the app log. start binds the first free port from a preferred one,
 * reports it through the Listener, then hands each accepted connection to its own thread. handle
 * reads the request line and headers byte by byte and dispatches on method and path. Uploads are
 * parsed as a single-part multipart body, staged and imported, while other paths get generated
 * pages. The running flag is shared by the caller, the accept loop and stop(), which closes the
 * socket to end a blocked accept.
 */
package com.example.tvbookreader;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

public final class WifiUploadServer {
    /**
     * Cap on one file's content, 20,971,520 bytes; the request-length check in receiveUpload
     * allows 64 KiB more for multipart framing.
     */
    private static final int MAX_UPLOAD_BYTES = 20 * 1024 * 1024;

    /**
     * Every callback runs on a server thread, never the caller's: the first two on the accept
     * thread, the last two on per-client threads.
     */
    public interface Listener {
        void onServerStarted(int port);
        void onServerError(String message);
        void onBookImported(String name);
        void onUploadPending(String fileName);
    }

    private final Context context;
    private final Listener listener;
    /**
     * Assigned by the accept thread once binding succeeds; stop() reads it to close the socket.
     */
    private ServerSocket serverSocket;
    /**
     * Volatile so that a stop() on another thread is seen by the accept loop, and a second start()
     * is refused while the flag is set.
     */
    private volatile boolean running;
    private volatile int port;

    public WifiUploadServer(Context context, Listener listener) {
        // Only the application context is kept, so the Context passed in is not itself held by the
        // server threads.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Returns at once; binding and accepting happen on a thread named "wifi-book-upload". Because
     * running is set here, isRunning() reports true straight away, even before the port is bound.
     */
    public void start(final int preferredPort) {
        if (running) return;
        running = true;
        new Thread(new Runnable() {
            @Override public void run() {
                ServerSocket bound = null;
                try {
                    // Tries 20 consecutive ports, e.g. 8080 tries 8080 through 8099. The local
                    // `bound` keeps a reference for the finally block.
                    serverSocket = bound = bindAvailablePort(preferredPort, 20);
                    port = serverSocket.getLocalPort();
                    listener.onServerStarted(port);
                    while (running) {
                        final Socket clientSocket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override public void run() {
                                handle(clientSocket);
                            }
                        }, "wifi-upload-client").start();
                    }
                } catch (IOException error) {
                    // When stop() closes the socket, accept() throws, but running is already
                    // false, so that expected exception is not reported as an error.
                    if (running) {
                        AppLog.error("Wi-Fi server failed", error);
                        listener.onServerError(error.getMessage());
                    }
                } finally {
                    // Cleared here too, so after a bind failure isRunning() turns false and
                    // start() can be called again.
                    running = false;
                    // Closes the socket that stop() missed, e.g. before binding finished.
                    if (bound != null) {
                        try { bound.close(); } catch (IOException ignored) {}
                    }
                }
            }
        }, "wifi-book-upload").start();
    }

    /**
     * Only BindException moves on to the next port; any other IOException propagates at once. If
     * attempts is zero or negative the loop never runs and a generic IOException is thrown.
     */
    private static ServerSocket bindAvailablePort(int firstPort, int attempts)
            throws IOException {
        IOException lastError = null;
        for (int candidate = firstPort;
                candidate < firstPort + attempts; candidate++) {
            try {
                return new ServerSocket(candidate);
            } catch (BindException error) {
                lastError = error;
            }
        }
        throw lastError == null ? new IOException("没有可用端口") : lastError;
    }

    /**
     * Clearing running before closing makes the resulting accept() exception silent. Client
     * threads already handling requests are left to finish.
     */
    public void stop() {
        running = false;
        if (serverSocket != null) {
            try { serverSocket.close(); } catch (IOException ignored) {}
        }
    }

    public boolean isRunning() { return running; }
    public int getPort() { return port; }

    /**
     * Headers and body are read through the same buffered stream, so bytes buffered ahead while
     * reading headers stay available to the upload. Headers end at the first empty line or at end
     * of stream. The 60-second timeout applies to every read, including the upload body. Any
     * exception becomes a plain-text 500 reply, and the socket is closed in every case.
     */
    private void handle(Socket socket) {
        try {
            socket.setSoTimeout(60000);
            BufferedInputStream input =
                    new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(input);
            if (requestLine == null) return;
            // Stays 0 when there is no Content-Length header, which receiveUpload rejects with
            // 413. A non-numeric value throws NumberFormatException and ends up as a 500.
            int length = 0;
            String contentType = "";
            for (String line; (line = readLine(input)) != null
                    && line.length() > 0; ) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("content-length:")) {
                    length = Integer.parseInt(
                            line.substring(line.indexOf(':') + 1).trim());
                } else if (lower.startsWith("content-type:")) {
                    contentType =
                            line.substring(line.indexOf(':') + 1).trim();
                }
            }
            // Each prefix ends with a space, so "/uploads" or "/logsx" do not match. Any other
            // method or path gets the upload page with status 200.
            if (requestLine.startsWith("POST /upload ")) {
                receiveUpload(socket, input, length, contentType);
            } else if (requestLine.startsWith("GET /logs/raw ")) {
                sendText(socket, 200, AppLog.readAll());
            } else if (requestLine.startsWith("POST /logs/clear ")) {
                AppLog.clear();
                sendHtml(socket, 200, logPage("日志已清空。"));
            } else if (requestLine.startsWith("GET /logs ")) {
                sendHtml(socket, 200, logPage(""));
            } else {
                sendHtml(socket, 200, uploadPage());
            }
        } catch (Exception error) {
            AppLog.error("Wi-Fi request failed: "
                    + remoteAddress(socket), error);
            try {
                sendText(socket, 500, "请求失败：" + safeMessage(error));
            } catch (Exception ignored) {}
        } finally {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Expects one multipart part: an opening boundary line, part headers, file bytes, then the
     * closing boundary. It computes the file size from Content-Length instead of searching the
     * data for the boundary, which is why the part must be the only one.
     */
    private void receiveUpload(Socket socket, InputStream input, int length,
            String contentType) throws Exception {
        // Allow some room above the file limit for the multipart framing.
        if (length <= 0 || length > MAX_UPLOAD_BYTES + 64 * 1024) {
            sendText(socket, 413, "单本书不能超过 20 MB"); return;
        }
        String boundary = boundaryFrom(contentType);
        if (boundary == null) {
            sendText(socket, 400, "上传请求格式无效"); return;
        }

        // Each line's bytes plus the two-byte CRLF that readLine strips, so the total equals the
        // bytes consumed before the file data starts.
        int headerSize = 0;
        String line = readLine(input);
        headerSize += encodedLineLength(line);
        if (!("--" + boundary).equals(line)) {
            sendText(socket, 400, "上传边界无效"); return;
        }
        String fileName = null;
        while ((line = readLine(input)) != null) {
            headerSize += encodedLineLength(line);
            if (line.length() == 0) break;
            int at = line.indexOf("filename=\"");
            if (at >= 0) {
                int start = at + 10;
                int end = line.indexOf('"', start);
                if (end > start) {
                    // readLine decodes one char per byte, so re-encoding as ISO-8859-1 restores
                    // the raw bytes, which are then decoded as UTF-8 to recover a non-ASCII name.
                    fileName = new String(line.substring(start, end)
                            .getBytes("ISO-8859-1"), "UTF-8");
                }
            }
        }
        // File size is the body minus the part headers and the closing boundary.
        byte[] closingBoundary = ("\r\n--" + boundary + "--\r\n")
                .getBytes("ISO-8859-1");
        // Example: with boundary "abc" the closing boundary is 11 bytes; header lines of 7, 62, 26
        // and 2 bytes give headerSize 97, so Content-Length 1108 yields a 1000-byte file.
        int contentLength = length - headerSize - closingBoundary.length;
        if (fileName == null || contentLength < 0
                || contentLength > MAX_UPLOAD_BYTES
                || !BookStore.isSupported(new File(fileName))) {
            // Also reached when no filename was found or BookStore.isSupported rejects its
            // extension.
            sendText(socket, 400, "请选择 TXT、EPUB 或 MOBI 文件"); return;
        }
        // The stream is now positioned at the first byte of the file, with contentLength bytes of
        // file data ahead of it.
        File staged =
                PendingUploadStore.stage(context, fileName, input,
                        contentLength);
        try {
            File imported = PendingUploadStore.accept(context, staged);
            listener.onBookImported(imported.getName());
            sendText(socket, 200, "上传并导入成功");
        } catch (Exception error) {
            AppLog.error("Upload import failed: " + fileName, error);
            PendingUploadStore.cancel(staged);
            listener.onUploadPending(staged.getName());
            sendText(socket, 500, "上传完成，但自动导入失败，请重新上传");
        }
    }

    /**
     * Takes everything after "boundary=" with quotes removed, e.g. `multipart/form-data;
     * boundary="xyz"` gives xyz. Null means the header had no boundary.
     */
    private static String boundaryFrom(String contentType) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) return null;
        return contentType.substring(at + 9).replace("\"", "").trim();
    }

    /**
     * Null counts as zero because readLine returns null at end of stream.
     */
    private static int encodedLineLength(String line) throws IOException {
        return line == null
                ? 0 : line.getBytes("ISO-8859-1").length + 2;
    }

    /**
     * Reads a byte at a time until CR LF and drops both, so a lone CR or LF stays in the line.
     * Example: for "ab\r\n" the buffer holds a, b, CR when LF arrives, and the last byte is cut,
     * giving "ab". Returns null only when the stream ends with nothing read; an unterminated final
     * line is returned as is.
     */
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int previous = -1;
        for (int value; (value = input.read()) != -1; ) {
            if (previous == '\r' && value == '\n') {
                byte[] data = output.toByteArray();
                return new String(data, 0, Math.max(0, data.length - 1),
                        "ISO-8859-1");
            }
            output.write(value);
            previous = value;
        }
        return output.size() == 0 ? null
                : output.toString("ISO-8859-1");
    }

    private static void sendText(Socket socket, int status, String text)
            throws IOException {
        send(socket, status, "text/plain; charset=utf-8", text);
    }

    private static void sendHtml(Socket socket, int status, String html)
            throws IOException {
        send(socket, status, "text/html; charset=utf-8", html);
    }

    /**
     * The reason phrase is "OK" whatever the status. Content-Length is the UTF-8 byte count, not
     * the character count. Output is flushed but not closed; handle closes the socket.
     */
    private static void send(Socket socket, int status, String type,
            String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        OutputStream output =
                new BufferedOutputStream(socket.getOutputStream());
        output.write(("HTTP/1.1 " + status + " OK\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes("US-ASCII"));
        output.write(body);
        output.flush();
    }

    /**
     * The page queues the chosen files and, on button press, uploads them one after another, each
     * as its own POST /upload with a single "book" field, matching the single-part parsing in
     * receiveUpload. Cancel aborts the request in progress, and only a 200 reply marks a file as
     * done.
     */
    private static String uploadPage() {
        return "<!doctype html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>电视电子书传书</title><style>"
                + "body{font:18px sans-serif;max-width:760px;margin:36px auto;"
                + "padding:20px;background:#101418;color:#eee}"
                + "button,input{font-size:18px;padding:10px}"
                + ".item{border:1px solid #607d8b;padding:12px;margin:10px 0;"
                + "border-radius:5px}.bar{height:8px;background:#37474f}"
                + ".done{height:8px;background:#80cbc4;width:0}"
                + "</style></head><body>"
                + "<h1>发送书籍到电视</h1>"
                + "<p>可一次选择多本书。单本最大 20 MB，上传成功后会自动加入电视书库。</p>"
                + "<p><a style=\"color:#80cbc4\" href=\"/logs\">查看应用运行和闪退日志</a></p>"
                + "<input id=\"files\" type=\"file\" accept=\".txt,.epub,.mobi\" multiple>"
                + "<button onclick=\"startAll()\">开始上传</button><div id=\"list\"></div>"
                + "<script>const jobs=[];const input=document.getElementById('files');"
                + "input.onchange=()=>{[...input.files].forEach(f=>{const row=document.createElement('div');"
                + "row.className='item';row.innerHTML='<b></b><p>等待上传</p><div class=\"bar\"><div class=\"done\"></div></div><button>取消</button>';"
                + "row.querySelector('b').textContent=f.name;const j={f,row,x:null,c:false,done:false};jobs.push(j);"
                + "row.querySelector('button').onclick=()=>{j.c=true;if(j.x)j.x.abort();row.querySelector('p').textContent='已取消';};"
                + "document.getElementById('list').appendChild(row);});input.value='';};"
                + "async function startAll(){for(const j of jobs){if(j.c||j.done)continue;"
                + "await new Promise(done=>{const x=j.x=new XMLHttpRequest();x.open('POST','/upload');"
                + "x.upload.onprogress=e=>{if(e.lengthComputable)j.row.querySelector('.done').style.width=(e.loaded/e.total*100)+'%';};"
                + "x.onload=()=>{const ok=x.status==200;j.row.querySelector('p').textContent=ok?'已导入电视书库':x.responseText;"
                + "if(ok){const b=j.row.querySelector('button');j.done=true;b.textContent='已完成';b.disabled=true;}done();};"
                + "x.onerror=()=>{j.row.querySelector('p').textContent='上传失败';done();};x.onabort=done;"
                + "const fd=new FormData();fd.append('book',j.f);x.send(fd);});}}"
                + "</script></body></html>";
    }

    /**
     * The whole log is read on every request, and both it and the notice are escaped before being
     * placed in the page.
     */
    private static String logPage(String notice) {
        return "<!doctype html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>电视电子书日志</title><style>"
                + "body{font:16px sans-serif;margin:24px;background:#101418;color:#eee}"
                + "a{color:#80cbc4}button{font-size:16px;padding:9px;margin-right:8px}"
                + "pre{white-space:pre-wrap;word-break:break-word;background:#20262b;"
                + "border:1px solid #607d8b;padding:14px;line-height:1.45}"
                + "</style></head><body>"
                + "<h1>应用运行和闪退日志</h1>"
                + "<p>请在闪退后重新打开应用，再开启“在线日志”。若最后一行停在 "
                + "Critical operation started，表示进程在该本地操作中终止。</p>"
                + (notice.length() == 0 ? "" : "<p><b>"
                + escapeHtml(notice) + "</b></p>")
                + "<p><a href=\"/\">返回传书页面</a>　<a href=\"/logs\">刷新</a>　"
                + "<a href=\"/logs/raw\" download=\"tvbookreader-log.txt\">下载纯文本</a></p>"
                + "<form method=\"post\" action=\"/logs/clear\"><button type=\"submit\">"
                + "清空日志</button></form>"
                + "<pre>" + escapeHtml(AppLog.readAll()) + "</pre></body></html>";
    }

    /**
     * "&" is replaced first, so the ampersands introduced by the later replacements are not
     * escaped a second time.
     */
    private static String escapeHtml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String remoteAddress(Socket socket) {
        return socket == null ? "unknown" : String.valueOf(
                socket.getRemoteSocketAddress());
    }

    /**
     * Some exceptions carry no message; the class's simple name, such as "NullPointerException",
     * is used instead, so the reply text is never "null".
     */
    private static String safeMessage(Exception error) {
        return error.getMessage() == null
                ? error.getClass().getSimpleName() : error.getMessage();
    }
}
