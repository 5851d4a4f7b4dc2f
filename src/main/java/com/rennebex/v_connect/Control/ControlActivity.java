/*
 * Opens its own TCP connection to the test set's VNC port on a worker thread started in onCreate,
 * and runs the whole session there: a handshake with fixed answers, then a loop that writes
 * framebuffer updates into one Bitmap shown by the ImageView. The address, port and password come
 * from FileTransfer, so its VNC info must be filled before this screen opens. Taps on the image
 * become pointer messages sent from short-lived threads, and send is synchronized so their bytes
 * never mix with the read loop's update requests. Closing the socket in onDestroy makes the
 * blocked read throw, which ends the worker.
 */
package com.rennebex.v_connect.Control;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rennebex.ClientBase.Data.st_VNCInfo;
import com.rennebex.v_connect.FileTransfer;
import com.rennebex.v_connect.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 远程控制: a VNC (RFB 3.8) viewer of the test set's screen
 */
public class ControlActivity extends AppCompatActivity {

    //UI
    private ImageView screenImageView;                                                              //测试机屏幕
    private TextView statusTextView;                                                                //连接状态

    /**
     * Set by the worker thread in connect and closed by onDestroy on the UI thread.
     */
    private Socket socket;
    private OutputStream out;
    private Bitmap bitmap;                                                                          //帧缓冲
    /**
     * Framebuffer size from ServerInit; taps outside it are dropped, and every update request
     * covers all of it.
     */
    private int fbWidth;
    private int fbHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);

        initView();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connect();
                } catch (Exception e) {
                    e.printStackTrace();
                    showStatus("Remote control failed: " + e.getMessage());
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the socket makes the worker's blocked read throw, which ends the read loop.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        screenImageView = findViewById(R.id.screenImageView);
        statusTextView = findViewById(R.id.statusTextView);
        TextView closeBtn = findViewById(R.id.closeBtn);
        TextView saveResultBtn = findViewById(R.id.saveResultBtn);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlActivity.this.finish();
            }
        });

        saveResultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileTransfer.getInstance().sendVNCSaveResult();
                    }
                }).start();
            }
        });

        //点击: 映射到帧缓冲坐标, 按下再抬起
        screenImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift is acted on. The bitmap is created after out is set, so
                // until it exists, touches are swallowed and send is never reached without a
                // stream.
                if (event.getAction() != MotionEvent.ACTION_UP || bitmap == null) {
                    return true;
                }
                Matrix inverse = new Matrix();
                // The image matrix maps bitmap pixels to view pixels, so its inverse turns the
                // touch into framebuffer coordinates whatever the scale type. Example: a 1080-wide
                // bitmap shown 540 wide maps touch x=100 to 200.
                screenImageView.getImageMatrix().invert(inverse);
                float[] point = {event.getX(), event.getY()};
                inverse.mapPoints(point);
                final int x = (int) point[0];
                final int y = (int) point[1];
                if (x < 0 || y < 0 || x >= fbWidth || y >= fbHeight) {
                    return true;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Bit 0 of the mask is the left button: mask 1 presses it and mask 0
                            // releases it at the same spot.
                            send(pointerEvent(1, x, y));
                            send(pointerEvent(0, x, y));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                return true;
            }
        });
    }

    private void showStatus(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusTextView.setText(text);
            }
        });
    }

    private void send(byte[] data) throws IOException {
        // The read loop and the tap threads both write, so the lock keeps each message whole on
        // the stream.
        synchronized (this) {
            out.write(data);
            out.flush();
        }
    }

    private static byte[] pointerEvent(int mask, int x, int y) {
        // PointerEvent is message type 5, then the mask, then x and y as big-endian 16-bit values,
        // which is ByteBuffer's default byte order.
        return ByteBuffer.allocate(6).put((byte) 5).put((byte) mask).putShort((short) x).putShort((short) y).array();
    }

    private static byte[] updateRequest(int incremental, int width, int height) {
        // FramebufferUpdateRequest is message type 3 and covers the rectangle from (0,0) of the
        // given size; incremental 1 asks only for changed areas, 0 for the full contents.
        return ByteBuffer.allocate(10).put((byte) 3).put((byte) incremental).putShort((short) 0).putShort((short) 0)
                .putShort((short) width).putShort((short) height).array();
    }

    private static String readString(DataInputStream in) throws IOException {
        // An RFB string is a 4-byte big-endian length followed by that many bytes; here they are
        // decoded with the platform default charset.
        byte[] text = new byte[in.readInt()];
        in.readFully(text);
        return new String(text);
    }

    /**
     * VNC 认证: 用密码前8字节 (每字节位反转) 以 DES 加密 16 字节挑战
     */
    private static byte[] vncAuth(byte[] challenge, String pwd) throws Exception {
        // Arrays.copyOf pads a password shorter than 8 bytes with zeros.
        byte[] key = Arrays.copyOf(pwd.getBytes(), 8);
        for (int i = 0; i < 8; i++) {
            // Integer.reverse moves the reversed byte into the top 8 bits and >>> 24 brings it
            // back down; for example, 0x01 becomes 0x80.
            key[i] = (byte) (Integer.reverse(key[i] & 0xff) >>> 24);
        }
        // The 16-byte challenge is exactly two 8-byte DES blocks, so no padding is needed and ECB
        // encrypts each block on its own.
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return cipher.doFinal(challenge);
    }

    private void connect() throws Exception {
        st_VNCInfo vncInfo = FileTransfer.getInstance().vncInfo;
        socket = new Socket(FileTransfer.getInstance().getTestSetIP(), vncInfo.port);
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = socket.getOutputStream();

        //ProtocolVersion
        in.readFully(new byte[12]);
        // The server's 12-byte version string is discarded, and version 3.8 is always the answer.
        send("RFB 003.008\n".getBytes());

        //Security
        byte[] types = new byte[in.readUnsignedByte()];
        // A count of zero means the server refused the connection and follows it with a reason
        // string.
        if (types.length == 0) {
            throw new IOException(readString(in));
        }
        in.readFully(types);
        // The offered types are read only to consume them from the stream; type 2, VNC
        // authentication, is always chosen.
        send(new byte[]{2});
        byte[] challenge = new byte[16];
        in.readFully(challenge);
        send(vncAuth(challenge, vncInfo.pwd));
        // SecurityResult 0 means success; any other value is followed by a reason string in
        // version 3.8.
        if (in.readInt() != 0) {
            throw new IOException(readString(in));
        }

        //ClientInit shared, ServerInit
        send(new byte[]{1});
        fbWidth = in.readUnsignedShort();
        fbHeight = in.readUnsignedShort();
        // The server's 16-byte pixel format is skipped because SetPixelFormat below replaces it;
        // the desktop name comes next and becomes the status text.
        in.readFully(new byte[16]);
        showStatus(readString(in));
        bitmap = Bitmap.createBitmap(fbWidth, fbHeight, Bitmap.Config.ARGB_8888);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                screenImageView.setImageBitmap(bitmap);
            }
        });

        //SetPixelFormat 32bpp, depth 24, little-endian, true colour, 0x00RRGGBB
        send(new byte[]{0, 0, 0, 0, 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
        //SetEncodings: raw
        send(new byte[]{2, 0, 0, 1, 0, 0, 0, 0});
        // The first request is non-incremental so the whole screen arrives before any incremental
        // updates.
        send(updateRequest(0, fbWidth, fbHeight));

        while (true) {
            int type = in.readUnsignedByte();
            // Only message types 0 and 3 are read. The next update request is sent after each
            // update is drawn, so at most one update is pending.
            if (type == 0) {
                //FramebufferUpdate
                in.readUnsignedByte();
                int rects = in.readUnsignedShort();
                for (int r = 0; r < rects; r++) {
                    int x = in.readUnsignedShort();
                    int y = in.readUnsignedShort();
                    int w = in.readUnsignedShort();
                    int h = in.readUnsignedShort();
                    // Encoding type. Only raw was offered, so the pixel data follows directly.
                    in.readInt();
                    // Four bytes per pixel, to match the 32 bpp format; a 100×50 rectangle carries
                    // 20000 bytes.
                    byte[] raw = new byte[w * h * 4];
                    in.readFully(raw);
                    int[] pixels = new int[w * h];
                    for (int i = 0; i < pixels.length; i++) {
                        // In little-endian 0x00RRGGBB, byte 0 is blue, byte 1 green and byte 2
                        // red; alpha is forced to opaque to form an Android ARGB colour.
                        pixels[i] = 0xff000000 | (raw[i * 4 + 2] & 0xff) << 16 | (raw[i * 4 + 1] & 0xff) << 8 | (raw[i * 4] & 0xff);
                    }
                    // Written from the worker thread; postInvalidate below schedules the redraw on
                    // the UI thread.
                    bitmap.setPixels(pixels, 0, w, x, y, w, h);
                }
                screenImageView.postInvalidate();
                send(updateRequest(1, fbWidth, fbHeight));
            } else if (type == 3) {
                //ServerCutText
                in.readFully(new byte[3]);
                // Clipboard text is read and dropped so the stream stays aligned on the next
                // message.
                readString(in);
            }
        }
    }
}
