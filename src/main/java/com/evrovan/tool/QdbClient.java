package com.evrovan.tool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Client of a qdb server: a store of units reached at host:port. Every int result is 0 on
 * success and negative on failure; next also returns a positive value at the end of the records.
 *
 * Wire format (one TCP connection per client): a request is one opcode byte followed by its
 * fields written with DataOutputStream (byte arrays as int length then bytes); a reply is an int
 * status, followed by a payload only when the status is 0 and the request has one.
 * <pre>
 *   STATE       (1)                                      reply: int total, int free, int used
 *   PUT         (2) bytes key, bytes data, short, int    reply: -
 *   CURSOR_OPEN (3) int cursor                           reply: -
 *   SEEK        (4) int cursor, long unit                reply: -
 *   NEXT        (5) int cursor                           reply: bytes key, bytes data
 * </pre>
 */
public class QdbClient {
    static final byte OP_STATE = 1;
    static final byte OP_PUT = 2;
    static final byte OP_CURSOR_OPEN = 3;
    static final byte OP_SEEK = 4;
    static final byte OP_NEXT = 5;

    public static class QdbState {
        public int unit_total;
        public int unit_free;
        public int unit_used;
    }

    public static class QdbData {
        public byte[] key;
        public byte[] data;
    }

    private final String host;
    private final int port;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    /** The cursor last opened or sought; next reads from it. */
    private int cursor = 0;

    public QdbClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Connects to the server. Returns 0, or -1 if the connection cannot be made. */
    public int open() {
        close();
        try {
            socket = new Socket(host, port);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            return 0;
        } catch (IOException e) {
            close();
            return -1;
        }
    }

    /** Closes the connection; safe to call when open failed or was never called. */
    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
        socket = null;
        in = null;
        out = null;
    }

    public int state(QdbState state) {
        if (out == null || state == null)
            return -1;
        try {
            out.writeByte(OP_STATE);
            out.flush();
            int status = in.readInt();
            if (status == 0) {
                state.unit_total = in.readInt();
                state.unit_free = in.readInt();
                state.unit_used = in.readInt();
            }
            return status;
        } catch (IOException e) {
            close();
            return -1;
        }
    }

    public int put(QdbData data, short s, int i) {
        if (out == null || data == null || data.key == null || data.data == null)
            return -1;
        try {
            out.writeByte(OP_PUT);
            writeBytes(data.key);
            writeBytes(data.data);
            out.writeShort(s);
            out.writeInt(i);
            out.flush();
            return in.readInt();
        } catch (IOException e) {
            close();
            return -1;
        }
    }

    public int qdbCursorOpen(int cursor) {
        if (out == null)
            return -1;
        try {
            out.writeByte(OP_CURSOR_OPEN);
            out.writeInt(cursor);
            out.flush();
            int status = in.readInt();
            if (status == 0)
                this.cursor = cursor;
            return status;
        } catch (IOException e) {
            close();
            return -1;
        }
    }

    public int seek(int cursor, long unit) {
        if (out == null)
            return -1;
        try {
            out.writeByte(OP_SEEK);
            out.writeInt(cursor);
            out.writeLong(unit);
            out.flush();
            int status = in.readInt();
            if (status == 0)
                this.cursor = cursor;
            return status;
        } catch (IOException e) {
            close();
            return -1;
        }
    }

    /** Fills data.key and data.data with the cursor's next record: 0, positive at the end, negative on error. */
    public int next(QdbData data) {
        if (out == null || data == null)
            return -1;
        try {
            out.writeByte(OP_NEXT);
            out.writeInt(cursor);
            out.flush();
            int status = in.readInt();
            if (status == 0) {
                data.key = readBytes();
                data.data = readBytes();
            }
            return status;
        } catch (IOException e) {
            close();
            return -1;
        }
    }

    private void writeBytes(byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private byte[] readBytes() throws IOException {
        int len = in.readInt();
        if (len < 0)
            throw new IOException("bad length " + len);
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }
}
