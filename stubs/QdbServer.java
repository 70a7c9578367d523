/*
 * A small stand-in for the qdb server, which cannot be had. It speaks the protocol of
 * com.evrovan.tool.QdbClient and exists only to run and test the project's qdb code.
 *
 * It holds a fixed number of units, in memory. Each put stores one record in the next free
 * unit and fails with a negative status once none is free; state reports total/free/used;
 * a cursor (one set per connection) is opened, sought to a unit, and next walks the stored
 * records in order from there, returning a positive status at the end. The short and int
 * arguments of put are read and ignored. One thread per connection; the store is shared.
 *
 * Protocol: request = opcode byte + fields (DataOutputStream; byte arrays as int length + bytes);
 * reply = int status (0 ok, <0 error, >0 end of records) + payload when status is 0:
 *   1 STATE                                   -> int total, int free, int used
 *   2 PUT   bytes key, bytes data, short, int -> -            (-2 when the store is full)
 *   3 CURSOR_OPEN int cursor                  -> -
 *   4 SEEK  int cursor, long unit             -> -            (unit must lie in 0..total)
 *   5 NEXT  int cursor                        -> bytes key, bytes data
 *
 * Run:   java stubs/QdbServer.java <port> <units>
 * Tests: QdbServer s = QdbServer.start(port, units); ... s.close();   (port 0 picks a free port, see port())
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QdbServer {
    private static final int OK = 0, ERROR = -1, FULL = -2, END = 1;

    private final int units;
    private final List<byte[][]> records = new ArrayList<byte[][]>();   // unit i holds records.get(i)
    private final ServerSocket serverSocket;
    private final List<Socket> clients = new ArrayList<Socket>();
    private volatile boolean closed;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/QdbServer.java <port> <units>");
            System.exit(2);
        }
        QdbServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("qdb stand-in listening on port " + server.port() + " with " + server.units + " units");
        Thread.currentThread().join();   // runs until killed
    }

    /** Starts a server on the port (0 for any free one) with the given number of units. */
    public static QdbServer start(int port, int units) throws IOException {
        if (units < 0)
            throw new IllegalArgumentException("units < 0");
        return new QdbServer(new ServerSocket(port), units);
    }

    private QdbServer(ServerSocket serverSocket, int units) {
        this.serverSocket = serverSocket;
        this.units = units;
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "qdb-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** Stops listening and drops every connection. */
    public void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (clients) {
            for (Socket s : clients)
                closeQuietly(s);
            clients.clear();
        }
    }

    private void acceptLoop() {
        while (!closed) {
            final Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                return;   // closed
            }
            synchronized (clients) {
                if (closed) {
                    closeQuietly(s);
                    return;
                }
                clients.add(s);
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    serve(s);
                }
            }, "qdb-conn-" + s.getPort());
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket s) {
        Map<Integer, Long> cursors = new HashMap<Integer, Long>();   // cursor -> next unit to read
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                int op;
                try {
                    op = in.readUnsignedByte();
                } catch (EOFException e) {
                    return;   // client closed
                }
                switch (op) {
                case 1: {   // STATE
                    int used;
                    synchronized (records) {
                        used = records.size();
                    }
                    out.writeInt(OK);
                    out.writeInt(units);
                    out.writeInt(units - used);
                    out.writeInt(used);
                    break;
                }
                case 2: {   // PUT
                    byte[] key = readBytes(in);
                    byte[] data = readBytes(in);
                    in.readShort();   // ignored
                    in.readInt();     // ignored
                    int status;
                    synchronized (records) {
                        if (records.size() < units) {
                            records.add(new byte[][] {key, data});
                            status = OK;
                        } else {
                            status = FULL;
                        }
                    }
                    out.writeInt(status);
                    break;
                }
                case 3: {   // CURSOR_OPEN
                    cursors.put(in.readInt(), 0L);
                    out.writeInt(OK);
                    break;
                }
                case 4: {   // SEEK
                    int cursor = in.readInt();
                    long unit = in.readLong();
                    if (!cursors.containsKey(cursor) || unit < 0 || unit > units) {
                        out.writeInt(ERROR);
                    } else {
                        cursors.put(cursor, unit);
                        out.writeInt(OK);
                    }
                    break;
                }
                case 5: {   // NEXT
                    int cursor = in.readInt();
                    Long unit = cursors.get(cursor);
                    byte[][] record = null;
                    if (unit != null) {
                        synchronized (records) {
                            if (unit < records.size())
                                record = records.get((int) (long) unit);
                        }
                    }
                    if (unit == null) {
                        out.writeInt(ERROR);
                    } else if (record == null) {
                        out.writeInt(END);
                    } else {
                        cursors.put(cursor, unit + 1);
                        out.writeInt(OK);
                        writeBytes(out, record[0]);
                        writeBytes(out, record[1]);
                    }
                    break;
                }
                default:   // unknown opcode: the stream can no longer be followed
                    out.writeInt(ERROR);
                    out.flush();
                    return;
                }
                out.flush();
            }
        } catch (IOException e) {
            // connection lost or malformed request: drop this client only
        } finally {
            synchronized (clients) {
                clients.remove(s);
            }
            closeQuietly(s);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0)
            throw new IOException("bad length " + len);
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // nothing more to release
        }
    }
}
