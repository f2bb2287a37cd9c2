/*
 * Stands in for Bitget's websockets (wss://ws.bitget.com/v2/ws/public and /v2/ws/private): the public one pushes
 * tickers, trades, candles and book snapshots of the subscribed instruments; the private one, after login, pushes
 * the balance, order, plan order and position changes of the logged-in API key.
 */
package stubs.exchange;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import stubs.exchange.ExchangeState.Account;
import stubs.exchange.ExchangeState.Market;
import stubs.exchange.ExchangeState.Order;
import stubs.exchange.ExchangeState.Position;

import static stubs.exchange.ExchangeServer.map;
import static stubs.exchange.ExchangeState.fmt;

/**
 * Serves connected sockets from one shared exchange state, guarding every state access with a lock
 * on that state object. Each Session keeps its own subscriptions, acknowledges each subscribe, and
 * then sends a snapshot at once. After start(), the clock calls tick every 250 ms. Every fourth
 * tick it matches orders and pushes the public channels. Private channels go out when the
 * account-change hook has marked them dirty, and positions also go out on each fourth tick.
 */
class ExchangeSockets {
    final ExchangeServer server;
    final ExchangeState state;
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    ScheduledExecutorService clock;
    int ticks;

    /** One connected socket: its subscriptions (instType, channel, instId), and for a private one the logged-in account. */
    class Session extends WebSocketListener {
        final boolean isPrivate;
        WebSocket socket;
        Account account;
        final List<JsonObject> subscriptions = new CopyOnWriteArrayList<>();
        final Set<String> dirty = new HashSet<>();
        final Map<String, Long> lastSent = new HashMap<>();

        Session(boolean isPrivate) {
            this.isPrivate = isPrivate;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            sessions.add(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (text.trim().equals("ping")) {
                webSocket.send("pong");
                return;
            }
            try {
                JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
                if (msg.has("type")) {          // KuCoin's framing: ping and subscribe are acknowledged
                    String type = msg.get("type").getAsString();
                    webSocket.send(ExchangeServer.GSON.toJson(map("id", msg.has("id") ? msg.get("id").getAsString() : "",
                            "type", "ping".equals(type) ? "pong" : "ack")));
                    return;
                }
                String op = msg.get("op").getAsString();
                JsonArray args = msg.getAsJsonArray("args");
                synchronized (state) {
                    if (op.equals("login")) login(args.get(0).getAsJsonObject());
                    else for (JsonElement arg : args) {
                        if (op.equals("subscribe")) subscribe(arg.getAsJsonObject());
                        else if (op.equals("unsubscribe")) unsubscribe(arg.getAsJsonObject());
                    }
                }
            } catch (RuntimeException e) {
                send(map("event", "error", "code", "30016", "msg", "Param error"));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sessions.remove(this);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sessions.remove(this);
        }

        void login(JsonObject arg) {
            Account a = state.accounts.get(arg.get("apiKey").getAsString());
            // The timestamp only enters the signed text and its age is never checked, whereas
            // Bitget rejects a login whose timestamp is too far from its server time.
            String ts = arg.get("timestamp").getAsString();
            if (a == null || !a.passphrase.equals(arg.get("passphrase").getAsString())
                    || !sign(a.secret, ts + "GET" + "/user/verify").equals(arg.get("sign").getAsString())) {
                send(map("event", "error", "code", "30005", "msg", a == null ? "Invalid ACCESS_KEY" : "Signature verification failed"));
                return;
            }
            account = a;
            send(map("event", "login", "code", "0", "msg", ""));
        }

        void subscribe(JsonObject arg) {
            String channel = arg.get("channel").getAsString(), instType = arg.get("instType").getAsString();
            if (isPrivate && account == null) {
                send(map("event", "error", "arg", arg, "code", "30004", "msg", "User needs to log in"));
                return;
            }
            if (!isPrivate && state.market(arg.get("instId").getAsString(), instType) == null) {
                send(map("event", "error", "arg", arg, "code", "30001",
                        "msg", "instType:" + instType + ",channel:" + channel + ",instId:" + arg.get("instId").getAsString() + " doesn't exist"));
                return;
            }
            subscriptions.removeIf(s -> s.equals(arg));
            subscriptions.add(arg);
            send(map("event", "subscribe", "arg", arg));
            push(arg, true);
        }

        void unsubscribe(JsonObject arg) {
            subscriptions.removeIf(s -> s.equals(arg));
            send(map("event", "unsubscribe", "arg", arg));
        }

        /** Sends what one subscription shows now: a snapshot on subscribing, later the changes. */
        void push(JsonObject arg, boolean snapshot) {
            String channel = arg.get("channel").getAsString(), instType = arg.get("instType").getAsString();
            String key = channel + "/" + instType + "/" + (arg.has("instId") ? arg.get("instId").getAsString() : "");
            long since = snapshot ? 0 : lastSent.getOrDefault(key, 0L);
            lastSent.put(key, state.now());
            List<Object> data = isPrivate ? privateData(channel, instType, since) : publicData(arg, channel, instType, snapshot, since);
            if (data == null || (data.isEmpty() && !snapshot)) return;
            boolean update = channel.equals("trade") || channel.startsWith("candle") || channel.equals("books");
            send(map("action", snapshot || !update ? "snapshot" : "update",
                    "arg", arg, "data", data, "ts", state.now()));
        }

        List<Object> publicData(JsonObject arg, String channel, String instType, boolean snapshot, long since) {
            Market m = state.market(arg.get("instId").getAsString(), instType);
            List<Object> data = new ArrayList<>();
            if (channel.equals("ticker")) {
                data.add(server.ticker(m));
            } else if (channel.equals("trade")) {
                for (Map<String, Object> t : state.trades(m, snapshot ? 50 : 5))
                    if (Long.parseLong((String) t.get("ts")) > since) data.add(t);
            } else if (channel.startsWith("candle")) {
                List<double[]> candles = state.candles(m, channel.substring(6), snapshot ? 100 : 1, 0, 0);
                for (double[] c : candles)
                    data.add(List.of(String.valueOf((long) c[0]), fmt(c[1], m.pricePlace), fmt(c[2], m.pricePlace), fmt(c[3], m.pricePlace),
                            fmt(c[4], m.pricePlace), fmt(c[5], m.volumePlace), fmt(c[6], 4), fmt(c[6], 4)));
            } else if (channel.startsWith("books")) {
                String digits = channel.substring(5);
                Map<String, Object> book = server.book(m, digits.isEmpty() ? 50 : Integer.parseInt(digits), false);
                // The checksum is always 0 here, unlike Bitget, which sends a CRC32 checksum of
                // the top book levels so that clients can verify their copy of the book.
                book.put("checksum", 0);
                book.put("seq", state.now());
                data.add(book);
            } else {
                return null;
            }
            return data;
        }

        List<Object> privateData(String channel, String instType, long since) {
            boolean futures = !"SPOT".equalsIgnoreCase(instType);
            String product = ExchangeServer.product(instType);
            List<Object> data = new ArrayList<>();
            if (channel.equals("account")) {
                if (!futures) {
                    for (Map<String, Object> c : server.assets(account, ExchangeState.SPOT, null, false)) data.add(c);
                } else {
                    for (Map<String, Object> c : server.futuresAccounts(account, product, null))
                        data.add(map("marginCoin", c.get("marginCoin"), "frozen", c.get("locked"), "available", c.get("available"),
                                "maxOpenPosAvailable", c.get("crossedMaxAvailable"), "maxTransferOut", c.get("maxTransferOut"),
                                "equity", c.get("accountEquity"), "usdtEquity", c.get("usdtEquity"), "crossedRiskRate", "0",
                                "unrealizedPL", c.get("unrealizedPL")));
                }
            } else if (channel.equals("orders") || channel.equals("orders-algo")) {
                boolean plan = channel.equals("orders-algo");
                for (Order o : account.orders) {
                    if (o.market.isFutures() != futures || (futures && !o.market.productType.equals(product)) || o.plan != plan) continue;
                    if (since == 0 ? !o.isOpen() : o.uTime < since) continue;
                    Map<String, Object> item = server.order(o, false);
                    double fee = o.fee;
                    item.putAll(map("instId", o.symbol, "notional", fmt(o.size * (o.price > 0 ? o.price : o.priceAvg), 8),
                            "newSize", item.get("size"), "fillPrice", item.get("priceAvg"), "tradeId", o.orderId, "fillTime", item.get("uTime"),
                            "fillFee", fmt(-fee, 8), "fillFeeCoin", o.market.isFutures() || "sell".equals(o.side) ? o.market.quoteCoin : o.market.baseCoin,
                            "tradeScope", "T", "accBaseVolume", item.get("baseVolume"), "actualSize", item.get("size"),
                            "feeDetail", List.of(map("feeCoin", o.market.quoteCoin, "fee", fmt(-fee, 8)))));
                    data.add(item);
                }
            } else if (channel.equals("positions")) {
                for (Position p : account.positions) {
                    if (!p.market.productType.equals(product)) continue;
                    Map<String, Object> item = server.position(account, p);
                    item.putAll(map("posId", String.valueOf(p.positionId), "instId", p.symbol, "frozen", item.get("locked"),
                            "marginRate", item.get("marginRatio"), "unrealizedPLR", fmt(p.margin > 0 ? state.unrealized(p) / p.margin : 0, 4)));
                    data.add(item);
                }
            } else {
                return null;
            }
            return data;
        }

        void send(Object message) {
            if (socket != null) socket.send(ExchangeServer.GSON.toJson(message));
        }
    }

    ExchangeSockets(ExchangeServer server) {
        this.server = server;
        this.state = server.state;
    }

    WebSocketListener listener(boolean isPrivate) {
        return new Session(isPrivate);
    }

    /** Starts the clock: every 250 ms private changes go out; every second the price moves, orders match, market data goes out. */
    void start() {
        state.onAccountChange = change -> {
            for (Session s : sessions)
                if (s.account != null && s.account.apiKey.equals(change[0])) s.dirty.add(change[1]);
        };
        clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "exchange-stand-in-clock");
            t.setDaemon(true);
            return t;
        });
        clock.scheduleAtFixedRate(this::tick, 250, 250, TimeUnit.MILLISECONDS);
    }

    void tick() {
        try {
            synchronized (state) {
                boolean second = ticks++ % 4 == 0;
                if (second) state.match();
                for (Session s : sessions) {
                    if (!s.isPrivate && !second) continue;
                    Set<String> dirty = new HashSet<>(s.dirty);
                    s.dirty.clear();
                    for (JsonObject arg : s.subscriptions) {
                        String channel = arg.get("channel").getAsString();
                        boolean positions = channel.equals("positions") && (second || dirty.contains("positions"));
                        if (!s.isPrivate || positions || dirty.contains(channel.startsWith("orders") ? "orders" : channel)) s.push(arg, false);
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // A socket that went away mid-push is dropped by its own listener.
        }
    }

    void stop() {
        if (clock != null) clock.shutdownNow();
        for (Session s : sessions) if (s.socket != null) s.socket.close(1001, "server stopped");
        sessions.clear();
    }

    static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
