/*
 * Stand-in for the company's Microsoft SQL Server, which can't be had here. It speaks the part of the
 * TDS 7.1 protocol that the jTDS 1.3.1 driver uses for the app's calls (login, SQL batches,
 * sp_prepare / sp_execute / sp_executesql / sp_unprepare, implicit transactions) on 127.0.0.1 and
 * hands the SQL to an embedded H2 database in MSSQLServer mode, seeded by stubs/seed.sql. T-SQL
 * procedures of the seed are kept here and run for `EXEC name arg, @name=value, ...`.
 *
 * Start: TdsServer PORT USER PASSWORD [DATABASE]   (PORT 0 = a free port)
 */
package tds;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TdsServer implements AutoCloseable {
    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static final byte[] COLLATION = {0x04, 0x08, (byte) 0xD0, 0x00, 0x00};
    private static final int PACKET_SIZE = 4096;
    private static final Pattern PROCEDURE = Pattern.compile("(?is)CREATE\\s+PROCEDURE\\s+(\\w+)(.*?)\\bAS\\b(.*)");
    private static final Pattern EXEC = Pattern.compile("(?is)\\s*EXEC(?:UTE)?\\s+(\\w+)(.*)");
    private static final Pattern ARGUMENT = Pattern.compile("\\s*(?:@(\\w+)\\s*=\\s*)?(\\?|N?'(?:[^']|'')*'|[-\\w.]+)\\s*(?:,|$)");

    private final String user;
    private final String password;
    private final String database;
    private final String url;
    private final Connection keepAlive;
    private final Map<String, Procedure> procedures = new HashMap<>();
    private final ServerSocket serverSocket;

    public TdsServer(int port, String user, String password, String database) throws IOException, SQLException {
        this.user = user;
        this.password = password;
        this.database = database;
        url = "jdbc:h2:mem:tds" + DATABASES.incrementAndGet() + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE";
        keepAlive = h2();
        InputStream seed = TdsServer.class.getResourceAsStream("/seed.sql");
        String script = new Scanner(seed, "UTF-8").useDelimiter("\\A").next();
        for (String sql : script.replaceAll("(?m)^--.*$", "").split(";\\s*(\\n|$)")) {
            Matcher m = PROCEDURE.matcher(sql);
            if (m.matches()) {
                procedures.put(m.group(1).toLowerCase(Locale.ROOT), new Procedure(m.group(2), m.group(3)));
            } else if (!sql.trim().isEmpty()) {
                keepAlive.createStatement().execute(sql);
            }
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "tds-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Opened through H2's driver itself: DriverManager hides drivers of other class loaders. */
    private Connection h2() throws SQLException {
        return org.h2.Driver.load().connect(url, new Properties());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** A connection to the stand-in's own data, for checking what the app changed. */
    public Connection openDirect() throws SQLException {
        return h2();
    }

    @Override
    public void close() throws IOException, SQLException {
        serverSocket.close();
        keepAlive.close();
    }

    public static void main(String[] args) throws Exception {
        TdsServer server = new TdsServer(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : "LYEA1Erp");
        System.out.println("SQL Server stand-in listening on 127.0.0.1:" + server.getPort() + ", database " + server.database);
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread session = new Thread(() -> serve(socket), "tds-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    // ---- one client connection ----

    private void serve(Socket socket) {
        try (Socket s = socket; Connection h2 = h2()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Map<Integer, String> prepared = new HashMap<>();
            int packetSize = 512;
            for (ByteBuffer request = readMessage(in); request != null; request = readMessage(in)) {
                int type = request.get(0) & 0xFF;
                request.position(1);
                Reply reply = new Reply();
                if (type == 0x10) {
                    if (login(request, reply)) {
                        packetSize = PACKET_SIZE;
                    }
                } else if (type == 0x01) {
                    batch(h2, ucs2(request, request.remaining() / 2), reply);
                } else if (type == 0x03) {
                    rpc(h2, request, prepared, reply);
                } else {
                    // Any other request type, such as a pre-login (0x12), gets only a DONE token
                    // in this stub, whereas SQL Server answers a pre-login with its own pre-login
                    // data.
                    reply.done(0xFD, 0, 0);
                }
                send(out, reply.toByteArray(), type == 0x10 ? 512 : packetSize);
            }
        } catch (IOException | SQLException e) {
            // the client went away
        }
    }

    /** Reads one request (all its packets); the first byte of the buffer is the packet type. */
    private static ByteBuffer readMessage(DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] header = new byte[8];
        do {
            try {
                in.readFully(header);
            } catch (IOException eof) {
                return null;
            }
            if (message.size() == 0) {
                message.write(header[0]);
            }
            byte[] body = new byte[((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8];
            in.readFully(body);
            message.write(body);
        } while ((header[1] & 0x01) == 0);
        return ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void send(OutputStream out, byte[] data, int packetSize) throws IOException {
        int offset = 0;
        int packetId = 1;
        do {
            int length = Math.min(packetSize - 8, data.length - offset);
            boolean last = offset + length == data.length;
            int total = length + 8;
            out.write(new byte[]{0x04, (byte) (last ? 1 : 0), (byte) (total >> 8), (byte) total, 0, 0, (byte) packetId++, 0});
            out.write(data, offset, length);
            offset += length;
        } while (offset < data.length);
        out.flush();
    }

    private boolean login(ByteBuffer request, Reply reply) {
        int start = request.position();
        String loginUser = loginString(request, start, 40);
        byte[] pass = loginBytes(request, start, 44);
        for (int i = 0; i < pass.length; i++) {
            int b = (pass[i] & 0xFF) ^ 0xA5;
            pass[i] = (byte) ((b << 4 | b >> 4) & 0xFF);
        }
        String loginPassword = new String(pass, StandardCharsets.UTF_16LE);
        String loginDatabase = loginString(request, start, 68);
        if (!user.equals(loginUser) || !password.equals(loginPassword)) {
            reply.error(18456, 14, "Login failed for user '" + loginUser + "'.");
            reply.done(0xFD, 0x02, 0);
            return false;
        }
        if (!loginDatabase.isEmpty() && !database.equalsIgnoreCase(loginDatabase)) {
            reply.error(4060, 11, "Cannot open database \"" + loginDatabase + "\" requested by the login.");
            reply.done(0xFD, 0x02, 0);
            return false;
        }
        reply.envChange(1, ucs2Bytes(database));
        reply.envChange(7, COLLATION);
        reply.envChange(4, ucs2Bytes(String.valueOf(PACKET_SIZE)));
        Reply ack = new Reply();
        ack.write(1);
        ack.write(new byte[]{0x71, 0, 0, 1});
        ack.bVarchar("Microsoft SQL Server");
        ack.write(new byte[]{8, 0, 0, 0});
        reply.token(0xAD, ack.toByteArray());
        reply.done(0xFD, 0, 0);
        return true;
    }

    private static byte[] loginBytes(ByteBuffer request, int start, int field) {
        int offset = request.getShort(start + field) & 0xFFFF;
        int chars = request.getShort(start + field + 2) & 0xFFFF;
        byte[] bytes = new byte[chars * 2];
        ByteBuffer copy = request.duplicate();
        copy.position(start + offset);
        copy.get(bytes);
        return bytes;
    }

    private static String loginString(ByteBuffer request, int start, int field) {
        return new String(loginBytes(request, start, field), StandardCharsets.UTF_16LE);
    }

    // ---- SQL batches: the session's SET statements, transactions and plain SQL ----

    private void batch(Connection h2, String sql, Reply reply) {
        String upper = sql.toUpperCase(Locale.ROOT);
        try {
            // A batch that merely contains @@MAX_PRECISION is answered with the single value 38,
            // and the rest of the batch is not run; SQL Server runs the whole batch.
            if (upper.contains("@@MAX_PRECISION")) {
                reply.columns(new String[]{""}, new int[]{Types.INTEGER});
                reply.write(0xD1);
                reply.value(Types.INTEGER, 38);
                reply.done(0xFD, 0x10, 1);
                return;
            }
            // These batches are not executed in this stub. Their text is only searched for COMMIT,
            // ROLLBACK and IMPLICIT_TRANSACTIONS ON or OFF, and any other statement in them is
            // dropped, whereas SQL Server executes every statement.
            if (upper.contains("@@TRANCOUNT") || upper.contains("IMPLICIT_TRANSACTIONS")) {
                if (upper.contains("COMMIT")) {
                    h2.commit();
                } else if (upper.contains("ROLLBACK")) {
                    h2.rollback();
                }
                if (upper.contains("IMPLICIT_TRANSACTIONS ON")) {
                    h2.setAutoCommit(false);
                } else if (upper.contains("IMPLICIT_TRANSACTIONS OFF")) {
                    h2.setAutoCommit(true);
                }
                reply.done(0xFD, 0, 0);
                return;
            }
            execute(h2, sql, new ArrayList<>(), reply, 0xFD);
        } catch (SQLException | RuntimeException e) {
            // Every failure is reported as error 102 with severity 16 and H2's message, whatever
            // its cause; SQL Server gives each error its own number.
            reply.error(102, 16, String.valueOf(e.getMessage()));
            reply.done(0xFD, 0x02, 0);
        }
    }

    // ---- RPC: sp_prepare, sp_execute, sp_executesql, sp_unprepare ----

    private void rpc(Connection h2, ByteBuffer request, Map<Integer, String> prepared, Reply reply) {
        int nameLength = request.getShort() & 0xFFFF;
        String proc = nameLength == 0xFFFF
                ? String.valueOf(request.getShort() & 0xFFFF)
                : ucs2(request, nameLength).toLowerCase(Locale.ROOT);
        request.getShort(); // option flags
        List<Object> params = new ArrayList<>();
        while (request.hasRemaining()) {
            ucs2(request, request.get() & 0xFF); // parameter name
            request.get(); // status
            params.add(readParam(request));
        }
        int status = 0;
        try {
            switch (proc) {
                case "11": case "sp_prepare": {
                    int handle = prepared.size() + 1;
                    prepared.put(handle, (String) params.get(2));
                    reply.returnStatus(0);
                    Reply value = new Reply();
                    value.write(new byte[]{0, 0, 0, 1, 0, 0, 0, 0, 0x26, 4, 4});
                    value.int32(handle);
                    reply.write(0xAC);
                    reply.write(value.toByteArray());
                    reply.done(0xFE, 0, 0);
                    return;
                }
                case "12": case "sp_execute":
                    execute(h2, prepared.get((Integer) params.get(0)), params.subList(1, params.size()), reply, 0xFF);
                    break;
                case "10": case "sp_executesql":
                    execute(h2, (String) params.get(0), params.subList(Math.min(2, params.size()), params.size()), reply, 0xFF);
                    break;
                // sp_unprepare leaves the handle in the map, and any other procedure called by RPC
                // returns status 0 without running. SQL Server frees the handle or runs the
                // procedure.
                default: // sp_unprepare and the rest: nothing to do
                    break;
            }
        } catch (SQLException | RuntimeException e) {
            reply.error(102, 16, String.valueOf(e.getMessage()));
            status = 1;
        }
        reply.returnStatus(status);
        reply.done(0xFE, status == 0 ? 0 : 0x02, 0);
    }

    private static Object readParam(ByteBuffer request) {
        int type = request.get() & 0xFF;
        switch (type) {
            case 0x26: { // INTN
                request.get();
                int length = request.get();
                return length == 0 ? null : length == 8 ? (Object) request.getLong() : (Object) request.getInt();
            }
            case 0xE7: { // NVARCHAR
                request.getShort();
                request.position(request.position() + 5);
                int length = request.getShort() & 0xFFFF;
                return length == 0xFFFF ? null : ucs2(request, length / 2);
            }
            case 0x63: { // NTEXT
                request.getInt();
                request.position(request.position() + 5);
                int length = request.getInt();
                return length < 0 ? null : ucs2(request, length / 2);
            }
            default:
                // Only INTN, NVARCHAR and NTEXT parameters are read, and any other type fails the
                // call, though SQL Server accepts the other TDS parameter types as well.
                throw new IllegalArgumentException("parameter type not supported: " + type);
        }
    }

    // ---- running SQL on H2 ----

    /** Runs sql with jTDS's @P0-style markers bound to params; EXEC runs a seeded procedure. */
    private void execute(Connection h2, String sql, List<Object> params, Reply reply, int doneToken) throws SQLException {
        List<Object> values = new ArrayList<>();
        String converted = replaceVariables(sql, "P\\d+", name -> values.add(params.get(Integer.parseInt(name.substring(1)))));
        Matcher exec = EXEC.matcher(converted);
        if (exec.matches()) {
            // EXEC reaches only the procedures parsed from seed.sql, and each body runs as a
            // single H2 statement with its parameters bound. SQL Server runs any procedure stored
            // in the database.
            Procedure procedure = procedures.get(exec.group(1).toLowerCase(Locale.ROOT));
            if (procedure == null) {
                throw new SQLException("Could not find stored procedure '" + exec.group(1) + "'.");
            }
            Map<String, Object> arguments = procedure.bind(exec.group(2), values.iterator());
            values.clear();
            converted = replaceVariables(procedure.body, "\\w+", name -> values.add(arguments.get(name.toLowerCase(Locale.ROOT))));
        }
        try (PreparedStatement statement = h2.prepareStatement(converted)) {
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            if (!statement.execute()) {
                reply.done(doneToken, 0x10, statement.getUpdateCount());
                return;
            }
            try (ResultSet rs = statement.getResultSet()) {
                ResultSetMetaData meta = rs.getMetaData();
                String[] names = new String[meta.getColumnCount()];
                int[] types = new int[names.length];
                for (int i = 0; i < names.length; i++) {
                    names[i] = meta.getColumnLabel(i + 1);
                    types[i] = tdsType(meta.getColumnType(i + 1));
                }
                reply.columns(names, types);
                int count = 0;
                while (rs.next()) {
                    reply.write(0xD1);
                    for (int i = 0; i < names.length; i++) {
                        reply.value(types[i], types[i] == Types.VARCHAR ? rs.getString(i + 1)
                                : types[i] == Types.BLOB ? rs.getBytes(i + 1) : rs.getObject(i + 1));
                    }
                    count++;
                }
                reply.done(doneToken, 0x10, count);
            }
        }
    }

    private static int tdsType(int jdbcType) {
        switch (jdbcType) {
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
                return Types.INTEGER;
            case Types.BIGINT:
                return Types.BIGINT;
            case Types.BLOB: case Types.VARBINARY: case Types.BINARY: case Types.LONGVARBINARY:
                return Types.BLOB;
            default:
                // Every column type other than integers and binaries, dates and decimals included,
                // is sent as NVARCHAR text in this stub, where SQL Server sends each in its own
                // type.
                return Types.VARCHAR;
        }
    }

    interface VariableSink {
        void add(String name);
    }

    /** Replaces each @name (matching namePattern) outside string literals by a bind marker. */
    private static String replaceVariables(String sql, String namePattern, VariableSink sink) {
        Matcher m = Pattern.compile("'(?:[^']|'')*'|@(" + namePattern + ")\\b").matcher(sql);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            if (m.group(1) != null) {
                sink.add(m.group(1));
                m.appendReplacement(out, "?");
            }
        }
        m.appendTail(out);
        return out.toString();
    }

    /** A seeded T-SQL procedure: its parameters in order with their defaults, and a SELECT body. */
    private static final class Procedure {
        final LinkedHashMap<String, Object> defaults = new LinkedHashMap<>();
        final String body;

        Procedure(String parameters, String body) {
            this.body = body;
            Matcher m = Pattern.compile("@(\\w+)\\s+[\\w()]+(?:\\s*=\\s*('(?:[^']|'')*'|[-\\w.]+))?").matcher(parameters);
            while (m.find()) {
                defaults.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) == null ? null : literal(m.group(2)));
            }
        }

        /** Reads `arg, @name=value, ...` (values: bind markers, quoted literals, numbers). */
        Map<String, Object> bind(String arguments, Iterator<Object> markers) throws SQLException {
            Map<String, Object> bound = new HashMap<>(defaults);
            Iterator<String> positional = defaults.keySet().iterator();
            String text = arguments.trim();
            Matcher m = ARGUMENT.matcher(text);
            for (int position = 0; position < text.length(); position = m.end()) {
                if (!m.find(position) || m.start() != position) {
                    throw new SQLException("Incorrect syntax near '" + text.substring(position) + "'.");
                }
                String name = m.group(1) != null ? m.group(1).toLowerCase(Locale.ROOT) : positional.hasNext() ? positional.next() : null;
                if (!defaults.containsKey(name)) {
                    throw new SQLException("Procedure has too many arguments or no parameter @" + m.group(1) + ".");
                }
                bound.put(name, "?".equals(m.group(2)) ? markers.next() : literal(m.group(2)));
            }
            return bound;
        }

        private static Object literal(String text) {
            if (text.startsWith("N'")) {
                text = text.substring(1);
            }
            if (text.startsWith("'")) {
                return text.substring(1, text.length() - 1).replace("''", "'");
            }
            return text.equalsIgnoreCase("NULL") ? null : text.matches("-?\\d+") ? (Object) Integer.valueOf(text) : text;
        }
    }

    // ---- reply tokens ----

    private static String ucs2(ByteBuffer buffer, int chars) {
        byte[] bytes = new byte[chars * 2];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_16LE);
    }

    private static byte[] ucs2Bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_16LE);
    }

    private static final class Reply extends ByteArrayOutputStream {
        void int16(int v) {
            write(v);
            write(v >> 8);
        }

        void int32(int v) {
            int16(v);
            int16(v >> 16);
        }

        @Override
        public void write(byte[] bytes) {
            write(bytes, 0, bytes.length);
        }

        void bVarchar(String text) {
            write(text.length());
            write(ucs2Bytes(text));
        }

        void usVarchar(String text) {
            int16(text.length());
            write(ucs2Bytes(text));
        }

        void token(int token, byte[] body) {
            write(token);
            int16(body.length);
            write(body);
        }

        void envChange(int type, byte[] newValue) {
            boolean text = type != 7;
            Reply body = new Reply();
            body.write(type);
            body.write(text ? newValue.length / 2 : newValue.length);
            body.write(newValue);
            body.write(0);
            token(0xE3, body.toByteArray());
        }

        void error(int number, int severity, String message) {
            Reply body = new Reply();
            body.int32(number);
            body.write(1);
            body.write(severity);
            body.usVarchar(message);
            body.bVarchar("stand-in");
            body.bVarchar("");
            body.int16(1);
            token(0xAA, body.toByteArray());
        }

        void returnStatus(int status) {
            write(0x79);
            int32(status);
        }

        void done(int token, int status, int count) {
            write(token);
            int16(status);
            int16(0);
            int32(count);
        }

        void columns(String[] names, int[] types) {
            write(0x81);
            int16(names.length);
            for (int i = 0; i < names.length; i++) {
                int16(0);
                int16(1);
                if (types[i] == Types.INTEGER || types[i] == Types.BIGINT) {
                    write(new byte[]{0x26, (byte) (types[i] == Types.INTEGER ? 4 : 8)});
                } else if (types[i] == Types.BLOB) {
                    write(new byte[]{0x22, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x7F, 0, 0});
                } else {
                    write(new byte[]{(byte) 0xE7, 0x40, 0x1F});
                    write(COLLATION);
                }
                bVarchar(names[i]);
            }
        }

        void value(int type, Object value) {
            if (type == Types.INTEGER || type == Types.BIGINT) {
                if (value == null) {
                    write(0);
                } else if (type == Types.INTEGER) {
                    write(4);
                    int32(((Number) value).intValue());
                } else {
                    write(8);
                    long v = ((Number) value).longValue();
                    int32((int) v);
                    int32((int) (v >> 32));
                }
            } else if (type == Types.BLOB) {
                if (value == null) {
                    write(0);
                } else {
                    byte[] bytes = (byte[]) value;
                    write(16);
                    write(new byte[24]);
                    int32(bytes.length);
                    write(bytes);
                }
            } else if (value == null) {
                int16(0xFFFF);
            } else {
                byte[] bytes = ucs2Bytes(value.toString());
                int16(bytes.length);
                write(bytes);
            }
        }
    }
}
