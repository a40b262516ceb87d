/*
 * Sends one request over a new TCP connection and blocks until its reply arrives. writeAndSync
 * stamps a fresh random requestId and connects to the configured server address and socket port.
 * It then writes the request as one JSON frame and reads frames until one carries the same
 * requestId, discarding any others. The single shared instance holds only a Gson, and each call
 * opens and closes its own socket.
 */
package cn.com.brivotia.neteds.sdk.core.socket;

import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.config.ClientConfiguration;
import cn.com.brivotia.neteds.sdk.gson.Gson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 同步socket通信：发送一帧报文并等待同一 requestId 的应答帧。
 * 帧格式：4字节大端长度 + UTF-8 json 报文。服务地址取配置 sdk.server.address 与 sdk.socket.port。
 */
public class SyncWrite {

    private static final SyncWrite INSTANCE = new SyncWrite();

    private final Gson gson = new Gson();

    private SyncWrite() {
    }

    public static SyncWrite getInstance() {
        return INSTANCE;
    }

    /**
     * @param request 请求报文
     * @param timeout 超时时间（毫秒），不大于0时不限
     * @return 应答报文
     */
    public Message writeAndSync(Message request, long timeout) {
        ClientConfiguration configuration = BeanFactory.getBean(ClientConfiguration.class);
        // This overwrites any id the caller set and mutates the request object, so replies are
        // matched only to this call.
        request.setRequestId(UUID.randomUUID().toString());
        // Non-positive values, and values too large for an int, become 0, which both connect and
        // setSoTimeout treat as no limit; for example 3000 stays 3000 ms, while -1 or 5000000000
        // becomes 0.
        int timeoutMs = timeout <= 0 || timeout > Integer.MAX_VALUE ? 0 : (int) timeout;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(configuration.getServerAddress(),
                    Integer.parseInt(configuration.getProperty("sdk.socket.port"))), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] frame = gson.toJson(request).getBytes(StandardCharsets.UTF_8);
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Frames with another requestId are skipped; the loop ends only on a match, or when a
            // read fails, times out or reaches end of stream, which becomes UncheckedIOException.
            while (true) {
                byte[] reply = new byte[in.readInt()];
                in.readFully(reply);
                Message response = gson.fromJson(new String(reply, StandardCharsets.UTF_8), Message.class);
                if (request.getRequestId().equals(response.getRequestId())) {
                    return response;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("socket request failed: " + e.getMessage(), e);
        }
    }
}
