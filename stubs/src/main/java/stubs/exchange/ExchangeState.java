/*
 * Stands in for the state behind the exchange (Bitget, api.bitget.com / ws.bitget.com) that the app trades on:
 * markets and their rules, a price that moves, the order book around it, accounts per API key with their
 * wallets, orders, positions, fills and transfers. ExchangeServer and ExchangeSockets serve it.
 */
package stubs.exchange;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/** All state of the stand-in exchange. Every method is called under the instance's lock. */
public class ExchangeState {
    static final double SPOT_FEE = 0.001, FUTURES_FEE = 0.0006;
    public static final String SPOT = "spot", MARGIN = "crossed_margin", USDT_FUT = "usdt_futures",
            USDC_FUT = "usdc_futures", COIN_FUT = "coin_futures", FUNDING = "p2p";

    /** A market: spot symbol or USDT/USDC contract. Its price is base * wave(time); see priceAt. */
    public static class Market {
        String symbol, baseCoin, quoteCoin, productType;   // productType SPOT, USDT-FUTURES, USDC-FUTURES
        int pricePlace, volumePlace;
        double base, minTrade, maxLever;
        long seed;
        boolean isFutures() { return !"SPOT".equals(productType); }
        String wallet() { return "USDC-FUTURES".equals(productType) ? USDC_FUT : USDT_FUT; }
    }

    public static class Account {
        String apiKey, secret, passphrase, userId, parentId, posMode = "one_way_mode";
        List<String> authorities = new ArrayList<>();
        /** wallet (spot, crossed_margin, usdt_futures, usdc_futures, coin_futures, p2p) -> coin -> {available, frozen} */
        Map<String, Map<String, double[]>> wallets = new LinkedHashMap<>();
        Map<String, Integer> leverage = new LinkedHashMap<>();
        Map<String, String> marginMode = new LinkedHashMap<>();
        List<Order> orders = new ArrayList<>();
        List<Position> positions = new ArrayList<>();
        List<Position> closedPositions = new ArrayList<>();
        List<Fill> fills = new ArrayList<>();
        List<Map<String, Object>> transfers = new ArrayList<>();
        /** crossed-margin coin -> amount borrowed and not yet repaid */
        Map<String, Double> liabilities = new LinkedHashMap<>();

        double[] coin(String wallet, String coin) {
            return wallets.computeIfAbsent(wallet, w -> new LinkedHashMap<>()).computeIfAbsent(coin, c -> new double[2]);
        }
        int leverageOf(String symbol) { return leverage.getOrDefault(symbol, 10); }
        String marginModeOf(String symbol) { return marginMode.getOrDefault(symbol, "crossed"); }
    }

    public static class Order {
        String orderId, clientOid, symbol, side, orderType, status = "live", wallet, tradeSide, marginMode, force;
        String planType, triggerType, planStatus;     // set for plan (trigger) orders
        double size, price, triggerPrice, filled, priceAvg, fee, frozen, leverage;
        double callbackRatio, extreme;                // a trailing (track_plan) order: percent back from the best price since its trigger
        boolean plan, reduceOnly, quoteSize;          // quoteSize: a spot market buy sized in the quote coin
        long cTime, uTime;
        Market market;
        boolean isOpen() { return "live".equals(status) || "partially_filled".equals(status); }
        double remaining() { return quoteSize ? ("filled".equals(status) ? 0 : size) : size - filled; }
    }

    public static class Position {
        String symbol, marginCoin, holdSide, marginMode;
        double total, openPriceAvg, margin, achievedProfits, closeAvgPrice, closedSize, fee;
        int leverage;
        long cTime, uTime, positionId;
        Market market;
    }

    public static class Fill {
        String tradeId, orderId, symbol, side, tradeSide, feeCoin;
        double price, size, fee, profit;
        long ts;
        Market market;
    }

    final Map<String, Market> markets = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final AtomicLong ids = new AtomicLong(1_100_000_000_000L);
    /** Offset added to the clock, so that a test can move time (and with it the price). */
    long clockOffset;
    /** Told of every change of an account: the key, and what changed ("account", "orders", "positions"). */
    Consumer<String[]> onAccountChange = c -> { };

    /** Reads the starting data (markets, API keys with balances) from a JSON resource. */
    public static ExchangeState load(String resource) {
        try (Reader r = new InputStreamReader(ExchangeState.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            JsonObject root = new Gson().fromJson(r, JsonObject.class);
            ExchangeState s = new ExchangeState();
            long seed = 1;
            for (JsonElement e : root.getAsJsonArray("markets")) {
                JsonObject o = e.getAsJsonObject();
                Market m = new Market();
                m.symbol = o.get("symbol").getAsString();
                m.baseCoin = o.get("baseCoin").getAsString();
                m.quoteCoin = o.get("quoteCoin").getAsString();
                m.productType = o.get("productType").getAsString();
                m.pricePlace = o.get("pricePlace").getAsInt();
                m.volumePlace = o.get("volumePlace").getAsInt();
                m.minTrade = o.get("minTrade").getAsDouble();
                m.maxLever = o.has("maxLever") ? o.get("maxLever").getAsDouble() : 0;
                m.seed = seed++;
                m.base = o.get("price").getAsDouble() / s.wave(m, s.now());
                s.markets.put(m.productType + ":" + m.symbol, m);
            }
            for (JsonElement e : root.getAsJsonArray("accounts")) {
                JsonObject o = e.getAsJsonObject();
                Account a = new Account();
                a.apiKey = o.get("apiKey").getAsString();
                a.secret = o.get("secret").getAsString();
                a.passphrase = o.get("passphrase").getAsString();
                a.userId = o.get("userId").getAsString();
                a.parentId = o.has("parentId") ? o.get("parentId").getAsString() : a.userId;
                for (JsonElement p : o.getAsJsonArray("authorities")) a.authorities.add(p.getAsString());
                for (Map.Entry<String, JsonElement> w : o.getAsJsonObject("wallets").entrySet())
                    for (Map.Entry<String, JsonElement> c : w.getValue().getAsJsonObject().entrySet())
                        a.coin(w.getKey(), c.getKey())[0] = c.getValue().getAsDouble();
                s.accounts.put(a.apiKey, a);
            }
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    long now() { return System.currentTimeMillis() + clockOffset; }

    // ---- markets and prices ----------------------------------------------------------------------

    /** The market of a symbol as the app writes it (BTCUSDT, BTC-USDT, BTCUSDT_UMCBL), spot unless a futures type is named. */
    Market market(String symbol, String productType) {
        if (symbol == null) return null;
        String s = symbol.toUpperCase().replace("-", "").replace("_", "");
        s = s.replaceAll("(UMCBL|CMCBL|DMCBL)$", "");
        String type = productType == null ? "SPOT" : productType.toUpperCase();
        if (type.contains("USDC")) type = "USDC-FUTURES";
        else if (type.contains("FUT") || type.contains("MIX") || type.contains("UMCBL")) type = "USDT-FUTURES";
        else type = "SPOT";
        Market m = markets.get(type + ":" + s);
        if (m == null && "SPOT".equals(type)) {
            for (Market x : markets.values()) if (x.symbol.equals(s)) return x;
        }
        return m;
    }

    List<Market> markets(String productType) {
        List<Market> list = new ArrayList<>();
        for (Market m : markets.values()) if (m.productType.equalsIgnoreCase(productType)) list.add(m);
        return list;
    }

    /** A deterministic wave around 1: slow and fast swings plus noise, so that any past candle can be told. */
    double wave(Market m, long t) {
        // Prices here come from this fixed formula of time and a per-market seed, not from
        // trading, so the same moment always gives the same price and no trade moves it; on the
        // real exchange the price follows the trades made.
        double s = t / 1000.0;
        double noise = noise(m.seed, (long) Math.floor(s / 10)), next = noise(m.seed, (long) Math.floor(s / 10) + 1);
        double f = (s / 10) - Math.floor(s / 10);
        return 1 + 0.025 * Math.sin(2 * Math.PI * s / 86400 + m.seed) + 0.008 * Math.sin(2 * Math.PI * s / 2820 + m.seed * 2)
                + 0.003 * Math.sin(2 * Math.PI * s / 420 + m.seed * 3) + 0.001 * (noise + (next - noise) * f);
    }

    static double noise(long seed, long n) {
        long x = (n * 6364136223846793005L) ^ (seed * 1442695040888963407L);
        x ^= (x >>> 33); x *= 0xff51afd7ed558ccdL; x ^= (x >>> 33);
        return ((x >>> 11) / (double) (1L << 53)) * 2 - 1;
    }

    double priceAt(Market m, long t) { return round(m.base * wave(m, t), m.pricePlace); }
    double price(Market m) { return priceAt(m, now()); }

    /** Moves a market's price to the given value from now on (a test's hook), then matches. */
    public synchronized void setPrice(String symbol, String productType, double price) {
        Market m = market(symbol, productType);
        m.base = price / wave(m, now());
        match();
    }

    /** One candle [ts, open, high, low, close, baseVolume, quoteVolume] of the period starting at t. */
    double[] candle(Market m, long t, long period) {
        long end = Math.min(t + period, now());
        double open = priceAt(m, t), close = priceAt(m, end), high = Math.max(open, close), low = Math.min(open, close);
        // A candle's high and low are sampled at about twelve points of its period rather than
        // taken from every trade, and the volume below is invented from noise; the real exchange
        // reports what was actually traded.
        long step = Math.max(period / 12, 1000);
        for (long x = t + step; x < end; x += step) {
            double p = priceAt(m, x);
            high = Math.max(high, p);
            low = Math.min(low, p);
        }
        double vol = round((1.5 + noise(m.seed + 7, t / 1000)) * period / 60000.0 * 10 / Math.max(1, open / 1000), m.volumePlace);
        return new double[]{t, open, high, low, close, vol, vol * (open + close) / 2};
    }

    /** Candles of a granularity (1min, 15m, 1h, 4H, 1Dutc, 1Wutc, ...), oldest first, ending at endTime or now. */
    List<double[]> candles(Market m, String granularity, int limit, long startTime, long endTime) {
        long period = period(granularity);
        long end = endTime > 0 ? Math.min(endTime, now()) : now();
        long last = end - Math.floorMod(end, period);
        long first = startTime > 0 ? startTime - Math.floorMod(startTime, period) : last - (long) (limit - 1) * period;
        first = Math.max(first, last - (long) (limit - 1) * period);
        List<double[]> list = new ArrayList<>();
        for (long t = first; t <= last; t += period) list.add(candle(m, t, period));
        return list;
    }

    static long period(String g) {
        java.util.regex.Matcher x = java.util.regex.Pattern.compile("(\\d+)\\s*([a-zA-Z]+)").matcher(g == null ? "" : g);
        if (!x.find()) return 60_000;
        long n = Long.parseLong(x.group(1));
        String u = x.group(2);
        // A month is counted as a fixed 30 days here, so monthly candles start on 30-day
        // boundaries; the real exchange's monthly candles follow calendar months.
        long unit = u.startsWith("min") || u.equals("m") ? 60_000 : u.equalsIgnoreCase("h") || u.startsWith("hour") ? 3_600_000
                : u.startsWith("D") || u.startsWith("day") ? 86_400_000 : u.startsWith("W") || u.startsWith("week") ? 604_800_000
                : u.startsWith("M") ? 2_592_000_000L : 60_000;
        return n * unit;
    }

    /** Book levels around the price: generated depth plus the resting limit orders of every account. */
    List<double[]> book(Market m, boolean asks, int levels) {
        // The depth of the book is generated from noise around the current price, with accounts'
        // resting limit orders added on top; on the real exchange the book holds only orders that
        // were actually placed.
        double p = price(m), tick = Math.pow(10, -m.pricePlace) * Math.max(1, Math.round(p * 0.0001 * Math.pow(10, m.pricePlace)));
        Map<Double, Double> depth = new java.util.TreeMap<>(asks ? null : java.util.Collections.reverseOrder());
        long slot = now() / 1000;
        for (int i = 1; i <= levels; i++) {
            double level = round(asks ? p + i * tick : p - i * tick, m.pricePlace);
            double size = round((1.2 + noise(m.seed * 31 + i + (asks ? 100 : 0), slot)) * 2 / Math.max(1, p / 1000) + m.minTrade, m.volumePlace);
            depth.merge(level, size, Double::sum);
        }
        for (Account a : accounts.values())
            for (Order o : a.orders)
                if (o.market == m && o.isOpen() && !o.plan && "limit".equals(o.orderType) && asks == "sell".equals(o.side))
                    depth.merge(o.price, o.remaining(), Double::sum);
        List<double[]> list = new ArrayList<>();
        for (Map.Entry<Double, Double> e : depth.entrySet()) {
            if (list.size() == levels) break;
            list.add(new double[]{e.getKey(), round(e.getValue(), m.volumePlace)});
        }
        return list;
    }

    /** Recent public trades, newest first: one every few seconds at the price of that moment. */
    List<Map<String, Object>> trades(Market m, int limit) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Public trades are made up, one per three-second slot at that moment's formula price;
        // they do not include fills of accounts' orders, which the real exchange would show.
        long t = now() - now() % 3000;
        for (int i = 0; i < limit; i++, t -= 3000) {
            double n = noise(m.seed * 17, t / 3000);
            list.add(ExchangeServer.map("tradeId", String.valueOf(t / 3000 * 10 + m.seed), "symbol", m.symbol,
                    "side", n > 0 ? "buy" : "sell", "price", fmt(priceAt(m, t), m.pricePlace),
                    "size", fmt(Math.max(m.minTrade, round(Math.abs(n) * 3 / Math.max(1, priceAt(m, t) / 1000), m.volumePlace)), m.volumePlace),
                    "ts", String.valueOf(t)));
        }
        return list;
    }

    // ---- orders ----------------------------------------------------------------------------------

    /** Places an order from the fields of its JSON body (Bitget or KuCoin names); returns it, or throws ExchangeError. */
    Order place(Account a, Market m, JsonObject b, String wallet, boolean plan) {
        Order o = new Order();
        o.market = m;
        o.symbol = m.symbol;
        o.orderId = String.valueOf(ids.incrementAndGet());
        o.clientOid = str(b, "clientOid", o.orderId);
        o.side = str(b, "side", "buy").toLowerCase();
        o.orderType = str(b, "orderType", str(b, "type", "market")).toLowerCase();
        o.size = num(b, "size", 0);
        o.price = num(b, "executePrice", num(b, "price", 0));
        o.triggerPrice = num(b, "triggerPrice", num(b, "stopPrice", 0));
        o.force = str(b, "force", str(b, "timeInForce", "gtc")).toLowerCase();
        o.plan = plan || o.triggerPrice > 0;
        o.triggerType = str(b, "triggerType", "fill_price");
        o.planType = o.plan ? str(b, "planType", "normal_plan") : null;
        o.callbackRatio = num(b, "callbackRatio", 0);
        o.wallet = wallet;
        o.cTime = o.uTime = now();
        if (m.isFutures()) {
            String mode = str(b, "marginMode", a.marginModeOf(m.symbol)).toLowerCase();
            o.marginMode = mode.startsWith("cross") ? "crossed" : "isolated";
            String ro = str(b, "reduceOnly", "no");
            o.reduceOnly = ro.equalsIgnoreCase("yes") || ro.equalsIgnoreCase("true") || "true".equals(str(b, "closeOrder", ""));
            o.tradeSide = str(b, "tradeSide", o.reduceOnly ? "close" : "open").toLowerCase();
            o.leverage = num(b, "leverage", a.leverageOf(m.symbol));
        } else {
            o.quoteSize = "market".equals(o.orderType) && "buy".equals(o.side) && b.has("orderType");
        }
        if (o.size <= 0) throw new ExchangeError(400, "40019", "Parameter size cannot be empty");
        if ("limit".equals(o.orderType) && o.price <= 0) throw new ExchangeError(400, "40019", "Parameter price cannot be empty");
        if (!o.quoteSize && o.size < m.minTrade)
            throw new ExchangeError(400, "45111", "less than the minimum order quantity");
        if (o.plan) {
            o.planStatus = "live";
            o.status = "live";
        } else {
            hold(a, o);
        }
        a.orders.add(o);
        // Of the time-in-force values only post_only is acted on here; an ioc or fok limit order
        // that does not cross stays live on this book, whereas the real exchange would cancel what
        // it cannot fill at once.
        if (!o.plan && "post_only".equals(o.force) && crosses(o, price(m))) {
            release(a, o);
            o.status = "cancelled";
        }
        changed(a, "orders");
        match();
        return o;
    }

    /** Freezes what a new order needs: quote or base coin for spot, margin for futures openings. */
    void hold(Account a, Order o) {
        Market m = o.market;
        double p = "limit".equals(o.orderType) ? o.price : price(m);
        if (m.isFutures()) {
            if ("close".equals(o.tradeSide)) {
                Position pos = position(a, m, "sell".equals(o.side) ? "long" : "short", false);
                double open = pos == null ? 0 : pos.total - closingSize(a, pos, o);
                if (open < o.size - 1e-12) throw new ExchangeError(400, "22002", "No position to close");
                return;
            }
            o.frozen = p * o.size / o.leverage;
            take(a, o.wallet, m.quoteCoin, o.frozen);
        } else {
            boolean buy = "buy".equals(o.side);
            o.frozen = buy ? (o.quoteSize ? o.size : p * o.size * (1 + SPOT_FEE)) : o.size;
            take(a, o.wallet, buy ? m.quoteCoin : m.baseCoin, o.frozen);
        }
    }

    double closingSize(Account a, Position pos, Order except) {
        double sum = 0;
        for (Order o : a.orders)
            if (o != except && o.isOpen() && !o.plan && o.market == pos.market && "close".equals(o.tradeSide)
                    && ("sell".equals(o.side) == "long".equals(pos.holdSide))) sum += o.remaining();
        return sum;
    }

    void take(Account a, String wallet, String coin, double amount) {
        double[] c = a.coin(wallet, coin);
        if (c[0] + 1e-9 < amount) throw new ExchangeError(400, "43012", "Insufficient balance");
        c[0] -= amount;
        c[1] += amount;
        changed(a, "account");
    }

    void release(Account a, Order o) {
        if (o.frozen <= 0) return;
        Market m = o.market;
        String coin = m.isFutures() || "buy".equals(o.side) ? m.quoteCoin : m.baseCoin;
        double[] c = a.coin(o.wallet, coin);
        c[0] += o.frozen;
        c[1] -= o.frozen;
        o.frozen = 0;
        changed(a, "account");
    }

    boolean crosses(Order o, double p) {
        return "buy".equals(o.side) ? p <= o.price : p >= o.price;
    }

    Order cancel(Account a, String orderId, String clientOid) {
        Order o = find(a, orderId, clientOid);
        if (o == null || !o.isOpen()) throw new ExchangeError(400, "40768", "Order does not exist");
        release(a, o);
        o.status = "cancelled";
        if (o.plan) o.planStatus = "cancelled";
        o.uTime = now();
        changed(a, "orders");
        return o;
    }

    Order find(Account a, String orderId, String clientOid) {
        for (Order o : a.orders)
            if ((orderId != null && orderId.equals(o.orderId)) || (clientOid != null && clientOid.equals(o.clientOid))) return o;
        return null;
    }

    /** Fills what the current prices reach: market orders at once, limit orders when crossed, plan orders when triggered. */
    public synchronized void match() {
        for (Account a : accounts.values()) {
            for (Order o : new ArrayList<>(a.orders)) {
                if (!o.isOpen()) continue;
                double p = price(o.market);
                if (o.plan && "track_plan".equals(o.planType)) {
                    // Trailing: from its trigger price on it follows the best price (the highest for a sell, the lowest
                    // for a buy) and runs when the price comes back from it by callbackRatio percent.
                    boolean sell = "sell".equals(o.side);
                    if (o.extreme == 0 && (sell ? p >= o.triggerPrice : p <= o.triggerPrice)) o.extreme = p;
                    if (o.extreme > 0) {
                        o.extreme = sell ? Math.max(o.extreme, p) : Math.min(o.extreme, p);
                        if (Math.abs(o.extreme - p) >= o.extreme * o.callbackRatio / 100) trigger(a, o);
                    }
                    continue;
                }
                if (o.plan) {
                    boolean up = o.triggerPrice >= priceAt(o.market, o.cTime);
                    if (up ? p >= o.triggerPrice : p <= o.triggerPrice) trigger(a, o);
                    continue;
                }
                // Each market order, and each limit order that crosses, fills its whole remaining
                // size in one step at a single price, whatever depth the book shows; on the real
                // exchange a large order can fill partially or across several price levels.
                if ("market".equals(o.orderType)) fill(a, o, p);
                else if (crosses(o, p)) fill(a, o, o.price);
            }
        }
    }

    /** A triggered plan order becomes a normal order; it fails when the account can no longer pay for it. */
    void trigger(Account a, Order plan) {
        plan.planStatus = "executed";
        plan.status = "filled";
        plan.uTime = now();
        Order o = new Order();
        o.market = plan.market; o.symbol = plan.symbol; o.orderId = String.valueOf(ids.incrementAndGet());
        o.clientOid = plan.clientOid + "_t"; o.side = plan.side; o.orderType = plan.price > 0 ? "limit" : "market";
        o.size = plan.size; o.price = plan.price; o.force = "gtc"; o.wallet = plan.wallet; o.tradeSide = plan.tradeSide;
        o.marginMode = plan.marginMode; o.reduceOnly = plan.reduceOnly; o.leverage = plan.leverage; o.quoteSize = plan.quoteSize;
        o.cTime = o.uTime = now();
        try {
            hold(a, o);
            a.orders.add(o);
        } catch (ExchangeError e) {
            plan.planStatus = "fail_execute";
            plan.status = "cancelled";
        }
        changed(a, "orders");
    }

    void fill(Account a, Order o, double p) {
        Market m = o.market;
        double qty = o.quoteSize ? round(o.size / p, m.volumePlace) : o.remaining();
        Fill f = new Fill();
        f.tradeId = String.valueOf(ids.incrementAndGet()); f.orderId = o.orderId; f.symbol = m.symbol; f.side = o.side;
        f.price = p; f.size = qty; f.ts = now(); f.market = m; f.tradeSide = o.tradeSide;
        if (m.isFutures()) {
            // One rate is charged for every futures fill, and likewise one rate for every spot
            // fill, whether the order took liquidity or rested on the book; the real exchange
            // charges makers and takers different rates.
            f.fee = p * qty * FUTURES_FEE;
            f.feeCoin = m.quoteCoin;
            double[] c = a.coin(o.wallet, m.quoteCoin);
            if ("close".equals(o.tradeSide)) {
                f.profit = close(a, m, "sell".equals(o.side) ? "long" : "short", qty, p);
            } else {
                double margin = p * qty / o.leverage;
                c[1] -= o.frozen;
                c[0] += o.frozen - margin;
                o.frozen = 0;
                open(a, m, "buy".equals(o.side) ? "long" : "short", qty, p, margin, (int) o.leverage, o.marginMode);
            }
            c[0] -= f.fee;
        } else {
            boolean buy = "buy".equals(o.side);
            double[] quote = a.coin(o.wallet, m.quoteCoin), base = a.coin(o.wallet, m.baseCoin);
            if (buy) {
                double cost = p * qty;
                quote[1] -= o.frozen;
                quote[0] += o.frozen - (o.quoteSize ? o.size : cost);
                f.fee = qty * SPOT_FEE;
                f.feeCoin = m.baseCoin;
                base[0] += qty - f.fee;
            } else {
                base[1] -= o.frozen;
                f.fee = p * qty * SPOT_FEE;
                f.feeCoin = m.quoteCoin;
                quote[0] += p * qty - f.fee;
            }
            o.frozen = 0;
        }
        o.priceAvg = p;
        o.filled += qty;
        o.fee += f.fee;
        o.status = "filled";
        o.uTime = now();
        a.fills.add(0, f);
        changed(a, "orders");
        changed(a, "account");
    }

    // ---- positions -------------------------------------------------------------------------------

    Position position(Account a, Market m, String holdSide, boolean create) {
        for (Position p : a.positions) if (p.market == m && p.holdSide.equals(holdSide)) return p;
        if (!create) return null;
        Position p = new Position();
        p.market = m; p.symbol = m.symbol; p.marginCoin = m.quoteCoin; p.holdSide = holdSide;
        p.positionId = ids.incrementAndGet(); p.cTime = now();
        p.leverage = a.leverageOf(m.symbol); p.marginMode = a.marginModeOf(m.symbol);
        a.positions.add(p);
        return p;
    }

    /**
     * Positions here never pay or receive funding; on the real exchange, perpetual contract
     * positions settle funding at regular intervals.
     */
    void open(Account a, Market m, String holdSide, double qty, double p, double margin, int leverage, String mode) {
        Position pos = position(a, m, holdSide, true);
        pos.openPriceAvg = (pos.openPriceAvg * pos.total + p * qty) / (pos.total + qty);
        pos.total += qty;
        pos.margin += margin;
        pos.leverage = leverage;
        if (mode != null) pos.marginMode = mode;
        pos.fee += p * qty * FUTURES_FEE;
        pos.uTime = now();
        changed(a, "positions");
    }

    /** Closes qty of a position at price p: frees its share of margin with the profit; returns the profit. */
    double close(Account a, Market m, String holdSide, double qty, double p) {
        Position pos = position(a, m, holdSide, false);
        if (pos == null) return 0;
        qty = Math.min(qty, pos.total);
        double profit = (p - pos.openPriceAvg) * qty * ("long".equals(holdSide) ? 1 : -1);
        double margin = pos.margin * qty / pos.total;
        a.coin(m.wallet(), m.quoteCoin)[0] += margin + profit;
        pos.closeAvgPrice = (pos.closeAvgPrice * pos.closedSize + p * qty) / (pos.closedSize + qty);
        pos.closedSize += qty;
        pos.total -= qty;
        pos.margin -= margin;
        pos.achievedProfits += profit;
        pos.fee += p * qty * FUTURES_FEE;
        pos.uTime = now();
        if (pos.total <= 1e-12) {
            a.positions.remove(pos);
            a.closedPositions.add(0, pos);
        }
        changed(a, "positions");
        return profit;
    }

    double unrealized(Position pos) {
        return (price(pos.market) - pos.openPriceAvg) * pos.total * ("long".equals(pos.holdSide) ? 1 : -1);
    }

    /**
     * This is only an estimate from margin per unit. Nothing in matching ever liquidates a
     * position when the price passes it, whereas the real exchange closes the position there.
     */
    double liquidationPrice(Position pos) {
        if (pos.total <= 0) return 0;
        double perUnit = pos.margin / pos.total * 0.995;
        return Math.max(0, "long".equals(pos.holdSide) ? pos.openPriceAvg - perUnit : pos.openPriceAvg + perUnit);
    }

    /** Adds margin to an isolated position (a negative amount removes it, down to what the position needs). */
    void changeMargin(Account a, Market m, String holdSide, double amount) {
        Position pos = null;
        for (Position p : a.positions)
            if (p.market == m && (holdSide == null || p.holdSide.equalsIgnoreCase(holdSide))) { pos = p; break; }
        if (pos == null) throw new ExchangeError(400, "40774", "No position");
        if (!"isolated".equals(pos.marginMode)) throw new ExchangeError(400, "45117", "Margin can only be changed in isolated mode");
        double[] c = a.coin(m.wallet(), m.quoteCoin);
        double minimum = pos.openPriceAvg * pos.total / m.maxLever;
        if (amount > c[0] + 1e-9) throw new ExchangeError(400, "43012", "Insufficient balance");
        if (pos.margin + amount < minimum) throw new ExchangeError(400, "45116", "Margin below the minimum");
        c[0] -= amount;
        pos.margin += amount;
        pos.uTime = now();
        changed(a, "positions");
        changed(a, "account");
    }

    void setLeverage(Account a, Market m, int leverage) {
        if (leverage < 1 || leverage > m.maxLever) throw new ExchangeError(400, "40797", "Exceeded the maximum settable leverage");
        a.leverage.put(m.symbol, leverage);
        for (Position p : a.positions) if (p.market == m) p.leverage = leverage;
        changed(a, "positions");
    }

    void setMarginMode(Account a, Market m, String mode) {
        for (Position p : a.positions)
            if (p.market == m) throw new ExchangeError(400, "45117", "Margin mode cannot be changed with an open position");
        for (Order o : a.orders)
            if (o.market == m && o.isOpen()) throw new ExchangeError(400, "45117", "Margin mode cannot be changed with open orders");
        a.marginMode.put(m.symbol, mode.toLowerCase().startsWith("cross") ? "crossed" : "isolated");
    }

    void transfer(Account a, String from, String to, String coin, double amount) {
        if (amount <= 0) throw new ExchangeError(400, "40019", "Parameter amount cannot be empty");
        double[] c = a.coin(from, coin);
        if (c[0] + 1e-9 < amount) throw new ExchangeError(400, "43012", "Insufficient balance");
        c[0] -= amount;
        a.coin(to, coin)[0] += amount;
        a.transfers.add(ExchangeServer.map("transferId", String.valueOf(ids.incrementAndGet()), "fromType", from, "toType", to,
                "coin", coin, "size", fmt(amount, 8), "ts", String.valueOf(now())));
        changed(a, "account");
    }

    /** Value of an amount of a coin in USDT at the spot price now (USDT and USDC count one for one). */
    double usdtValue(String coin, double amount) {
        if (coin.equals("USDT") || coin.equals("USDC")) return amount;
        for (Market m : markets("SPOT")) if (m.baseCoin.equals(coin) && m.quoteCoin.equals("USDT")) return amount * price(m);
        return 0;
    }

    /** Crossed-margin debt ratio: what is owed over what the margin wallet holds, both in USDT. */
    double debtRatio(Account a) {
        double owed = 0, held = 0;
        for (Map.Entry<String, Double> l : a.liabilities.entrySet()) owed += usdtValue(l.getKey(), l.getValue());
        for (Map.Entry<String, double[]> c : a.wallets.getOrDefault(MARGIN, Map.of()).entrySet())
            held += usdtValue(c.getKey(), c.getValue()[0] + c.getValue()[1]);
        return held > 0 ? owed / held : 0;
    }

    /** Most of a coin the margin wallet may still borrow: owed may reach twice the wallet's net value (3x). */
    double maxBorrow(Account a, String coin) {
        double owed = 0, held = 0;
        for (Map.Entry<String, Double> l : a.liabilities.entrySet()) owed += usdtValue(l.getKey(), l.getValue());
        for (Map.Entry<String, double[]> c : a.wallets.getOrDefault(MARGIN, Map.of()).entrySet())
            held += usdtValue(c.getKey(), c.getValue()[0] + c.getValue()[1]);
        double unit = usdtValue(coin, 1);
        return unit > 0 ? Math.max(0, 2 * (held - owed) - owed) / unit : 0;
    }

    /**
     * A borrowed amount stays at its principal here, since no interest is ever added to
     * liabilities; on the real exchange, borrowed margin accrues interest over time.
     */
    void borrow(Account a, String coin, double size) {
        if (size <= 0) throw new ExchangeError(400, "40019", "Parameter size cannot be empty");
        if (size > maxBorrow(a, coin) + 1e-9) throw new ExchangeError(400, "43012", "Exceeds the maximum borrowable amount");
        a.coin(MARGIN, coin)[0] += size;
        a.liabilities.merge(coin, size, Double::sum);
        changed(a, "account");
    }

    /** Repays up to size of the coin's debt from the margin wallet; returns what was repaid. */
    double repay(Account a, String coin, double size) {
        double owed = a.liabilities.getOrDefault(coin, 0.0);
        if (owed <= 0) throw new ExchangeError(400, "40019", "No debt in " + coin);
        double amount = Math.min(size, owed);
        double[] c = a.coin(MARGIN, coin);
        if (c[0] + 1e-9 < amount) throw new ExchangeError(400, "43012", "Insufficient balance");
        c[0] -= amount;
        if (owed - amount > 1e-12) a.liabilities.put(coin, owed - amount); else a.liabilities.remove(coin);
        changed(a, "account");
        return amount;
    }

    /** {available, frozen by orders, equity (available + frozen + position margin + unrealized profit), unrealized, isolated, crossed margin}. */
    double[] futuresTotals(Account a, String wallet, String coin) {
        double[] c = a.wallets.getOrDefault(wallet, Map.of()).getOrDefault(coin, new double[2]);
        double margin = 0, upl = 0, isolated = 0, crossed = 0;
        for (Position p : a.positions)
            if (p.market.wallet().equals(wallet)) {
                margin += p.margin;
                upl += unrealized(p);
                if ("isolated".equals(p.marginMode)) isolated += p.margin; else crossed += p.margin;
            }
        return new double[]{c[0], c[1], c[0] + c[1] + margin + upl, upl, isolated, crossed};
    }

    void changed(Account a, String what) {
        onAccountChange.accept(new String[]{a.apiKey, what});
    }

    // ---- helpers -----------------------------------------------------------------------------------

    static double round(double v, int places) {
        return java.math.BigDecimal.valueOf(v).setScale(Math.max(0, places), java.math.RoundingMode.HALF_UP).doubleValue();
    }

    static String fmt(double v, int places) {
        return java.math.BigDecimal.valueOf(v).setScale(Math.max(0, places), java.math.RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    static String str(JsonObject b, String key, String def) {
        return b != null && b.has(key) && !b.get(key).isJsonNull() ? b.get(key).getAsString() : def;
    }

    static double num(JsonObject b, String key, double def) {
        try {
            String s = str(b, key, null);
            return s == null || s.isEmpty() ? def : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new ExchangeError(400, "40020", "Parameter " + key + " error");
        }
    }

    /** An answer the exchange refuses with: the HTTP status and the code and message of its JSON body. */
    static class ExchangeError extends RuntimeException {
        final int status;
        final String code;
        ExchangeError(int status, String code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

}
