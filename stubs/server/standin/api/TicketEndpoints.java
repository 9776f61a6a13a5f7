// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signing up for movements and their tickets: the ticket list, the sign-up questions, vouchers,
 * sign-ups (free, pay-at-the-venue or voucher), the orders of online payment (prepay, then the
 * payment notice, which makes the sign-up), the e-ticket with its 12-digit number, the joined
 * list, cancelling, and checking a ticket number at the door (accepted once, then refused).
 * Movements are read from the movement endpoints (getActivityDetail.do); the movement views they
 * give out carry this class's sign-up data through {@link #decorate}.
 */
public final class TicketEndpoints {
    /** Answered while a paid order waits for its payment notice, and when the tickets changed. */
    static final int TRY_AGAIN = -410;

    /** Ticket number states: 0 not checked yet, 1 checked, 2 no longer valid (cancelled). */
    private static final int UNCHECKED = 0;
    private static final int CHECKED = 1;
    private static final int INVALID = 2;

    /** The sign-up data of the running server. */
    private static final class Store {
        final Router router;
        final SecureRandom random = new SecureRandom();
        final Map<String, JSONArray> questions = new HashMap<String, JSONArray>();
        /** Every sign-up, cancelled ones included, in order. */
        final List<JSONObject> signUps = new ArrayList<JSONObject>();
        final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
        final Map<String, JSONArray> vouchers = new HashMap<String, JSONArray>();

        Store(Router router) {
            this.router = router;
        }
    }

    private static Store store;

    private TicketEndpoints() {
    }

    /**
     * Sets the questions a movement asks at sign-up (the organiser's side, which has no screen in
     * the app): each {id, type 1 text or 2 choice, name, tips, isNeed 0/1, options [..]}.
     */
    public static void setQuestions(String activityId, JSONArray list) {
        Store s = store;
        synchronized (s.router.state()) {
            s.questions.put(activityId, list);
        }
    }

    /** Adds this class's data to a movement as the given user sees it (null: logged out). */
    static void decorate(JSONObject movement, String userId) throws JSONException {
        Store s = store;
        if (s == null) {
            return;
        }
        String activityId = movement.optString("activityId");
        JSONArray asked = s.questions.get(activityId);
        movement.put("hasQuestion", asked != null && asked.length() > 0 ? 1 : 0);
        int total = 0;
        JSONArray users = new JSONArray();
        Map<Integer, Integer> sold = new HashMap<Integer, Integer>();
        for (JSONObject signUp : active(s, activityId)) {
            int count = signUp.getInt("count");
            total += count;
            Integer ticketId = signUp.getInt("ticketId");
            sold.put(ticketId, (sold.containsKey(ticketId) ? sold.get(ticketId) : 0) + count);
            JSONObject user = new JSONObject();
            user.put("signUpUserId", signUp.getString("userId"));
            user.put("signUpUserName", signUp.optString("userName"));
            user.put("signUpNumber", count);
            user.put("codeStatus", signUp.getInt("codeStatus"));
            users.put(user);
            if (signUp.getString("userId").equals(userId)) {
                movement.put("paymentPrice", String.valueOf(signUp.getInt("paymentPrice")));
            }
        }
        movement.put("signUpNumber", total);
        movement.put("signUpUserList", users);
        JSONArray tickets = movement.optJSONArray("ticketList");
        for (int i = 0; tickets != null && i < tickets.length(); i++) {
            JSONObject ticket = tickets.getJSONObject(i);
            Integer id = ticket.optInt("ticketId");
            ticket.put("signUpNumber", sold.containsKey(id) ? sold.get(id) : 0);
        }
    }

    static void register(final Router router) {
        final Store s = new Store(router);
        store = s;

        router.add("/Application/level/getActivityTicketList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject m = movement(s, call.param("activityId"));
                JSONArray tickets = m.optJSONArray("ticketList");
                if (tickets == null) {
                    tickets = new JSONArray();
                }
                for (int i = 0; i < tickets.length(); i++) {
                    tickets.getJSONObject(i).put("currencyType", m.optInt("currencyType"));
                }
                JSONObject reply = new JSONObject();
                // A movement posted without ticket types is signed up for at its own price.
                reply.put("isOldVersion", tickets.length() == 0 ? 1 : 0);
                reply.put("currencyType", m.optInt("currencyType"));
                reply.put("ticketList", tickets);
                return reply;
            }
        });

        router.add("/Application/Activity/getActivityQuestions.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONArray list = s.questions.get(call.param("activityId"));
                JSONObject reply = new JSONObject();
                reply.put("signUpQuestionList", list == null ? new JSONArray() : list);
                return reply;
            }
        });

        // type: the voucher status asked for (0 unused, 1 used); none sent lists every voucher.
        router.add("/Application/level/getVoucherList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONArray all = vouchersOf(s, call.requireUser());
                JSONArray list = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    if (!call.json.has("type") || all.getJSONObject(i).getInt("status") == call.json.getInt("type")) {
                        list.put(all.getJSONObject(i));
                    }
                }
                JSONObject reply = new JSONObject();
                reply.put("voucherList", list);
                return reply;
            }
        });

        // A sign-up that needs no online payment: free, paid at the venue, or one ticket for a voucher.
        router.add("/Application/Activity/getActivitySignUp.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                JSONObject m = movement(s, call.param("activityId"));
                JSONObject signUp = order(s, call, m, userId, call.json.optInt("signUpNumber"));
                int amount = signUp.getInt("budget") * signUp.getInt("count");
                if (call.json.optInt("useVoucher") == 1) {
                    JSONObject voucher = unusedVoucher(s, userId);
                    if (voucher == null || signUp.getInt("count") != 1) {
                        throw new ApiError(ApiError.NO_PERMISSION, "a voucher pays for one ticket you hold");
                    }
                    voucher.put("status", 1);
                    amount = 0;
                } else if (signUp.getInt("onlineOrTheLine") == 0 && amount > 0) {
                    throw new ApiError(ApiError.NO_PERMISSION, "this ticket is paid online");
                }
                signUp.put("useVoucher", call.json.optInt("useVoucher"));
                signUp.put("paymentPrice", amount);
                add(s, signUp);
                return null;
            }
        });

        // The order of an online payment; the sign-up is made when its payment notice comes.
        Endpoint prepay = new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                String outTradeNo = call.param("outTradeNo");
                JSONObject m = movement(s, call.param("activityId"));
                JSONObject signUp = order(s, call, m, userId, call.json.optInt("quantity"));
                int amount = signUp.getInt("budget") * signUp.getInt("count");
                if (amount <= 0 || call.json.optInt("totalFee") != amount) {
                    throw new ApiError(TRY_AGAIN, "the price has changed");
                }
                signUp.put("useVoucher", 0);
                signUp.put("paymentPrice", amount);
                signUp.put("outTradeNo", outTradeNo);
                s.orders.put(outTradeNo, signUp);
                JSONObject reply = new JSONObject();
                if (call.path.endsWith("/prepay.do")) {
                    // The prepay_id, noncestr and sign here are random hex values rather than ones
                    // issued and signed by a payment service, so a real payment client that is
                    // handed them cannot complete a payment with them.
                    JSONObject obj = new JSONObject();
                    obj.put("prepay_id", "wx" + Long.toHexString(s.random.nextLong()));
                    obj.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                    obj.put("noncestr", Long.toHexString(s.random.nextLong()));
                    obj.put("sign", Long.toHexString(s.random.nextLong()));
                    reply.put("obj", obj);
                }
                return reply;
            }
        };
        router.add("/Application/pay/prepay.do", prepay);
        router.add("/Application/pay/alipay_prepay.do", prepay);
        router.add("/Application/pay/paypal_prepay.do", prepay);

        router.add("/Application/pay/paypal_notify.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                call.param("txn_id");
                JSONObject order = s.orders.get(call.param("outTradeNo"));
                if (order == null || !order.getString("userId").equals(userId)) {
                    throw new ApiError(ApiError.MISSING_PARAM, "no such order");
                }
                if (!order.optBoolean("paid")) {
                    order.put("paid", true);
                    add(s, order);
                }
                return null;
            }
        });

        // The caller's e-ticket for a movement: the movement with the sign-up's number and state.
        router.add("/Application/Activity/getActivityNumberCode.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.requireUser();
                String activityId = call.param("activityId");
                JSONObject signUp = signUpOf(s, userId, activityId);
                if (signUp == null) {
                    for (JSONObject order : s.orders.values()) {
                        if (order.getString("userId").equals(userId) && order.getString("activityId").equals(activityId)) {
                            throw new ApiError(TRY_AGAIN, "the payment is not confirmed yet");
                        }
                    }
                    throw new ApiError(ApiError.NO_PERMISSION, "you have not signed up for this movement");
                }
                JSONObject m = movement(s, activityId);
                m.put("numberCode", signUp.getString("numberCode"));
                m.put("numberCodeStatus", signUp.getInt("codeStatus"));
                m.put("signUpNumber", signUp.getInt("count"));
                m.put("paymentPrice", String.valueOf(signUp.getInt("paymentPrice")));
                m.put("useVoucher", signUp.getInt("useVoucher"));
                m.put("onlineOrTheLine", signUp.getInt("onlineOrTheLine"));
                m.put("budget", signUp.getInt("budget"));
                return m;
            }
        });

        router.add("/Application/Activity/getParticipateActivityList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String userId = call.opt("userId").length() > 0 ? call.opt("userId") : call.requireUser();
                List<JSONObject> joined = new ArrayList<JSONObject>();
                for (int i = s.signUps.size() - 1; i >= 0; i--) {
                    JSONObject signUp = s.signUps.get(i);
                    if (signUp.getString("userId").equals(userId) && signUp.getInt("codeStatus") != INVALID) {
                        joined.add(signUp);
                    }
                }
                int pageNo = Math.max(1, call.json.optInt("pageNo", 1));
                int pageSize = call.json.optInt("pageSize", 10) > 0 ? call.json.optInt("pageSize", 10) : 10;
                int from = (pageNo - 1) * pageSize;
                int end = Math.min(joined.size(), from + pageSize);
                JSONArray items = new JSONArray();
                for (int i = from; i < end; i++) {
                    items.put(movement(s, joined.get(i).getString("activityId")));
                }
                JSONObject reply = new JSONObject();
                reply.put("pageNo", pageNo);
                reply.put("pageSize", pageSize);
                reply.put("lastId", end);
                reply.put("hasNext", end < joined.size());
                reply.put("activityList", items);
                return reply;
            }
        });

        // Who signed up, by page, with the places checked at the door and not yet.
        router.add("/Application/Activity/getActivitySignUpList.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                List<JSONObject> signUps = active(s, call.param("activityId"));
                int checked = 0;
                int total = 0;
                for (JSONObject signUp : signUps) {
                    total += signUp.getInt("count");
                    checked += signUp.getInt("codeStatus") == CHECKED ? signUp.getInt("count") : 0;
                }
                int pageNo = Math.max(1, call.json.optInt("pageNo", 1));
                int pageSize = call.json.optInt("pageSize", 10) > 0 ? call.json.optInt("pageSize", 10) : 10;
                int end = Math.min(signUps.size(), pageNo * pageSize);
                JSONArray list = new JSONArray();
                for (int i = (pageNo - 1) * pageSize; i < end; i++) {
                    JSONObject signUp = signUps.get(i);
                    JSONObject user = new JSONObject();
                    user.put("signUpUserId", signUp.getString("userId"));
                    user.put("signUpUserName", signUp.optString("userName"));
                    user.put("telnumber", signUp.optString("telnumber"));
                    user.put("signUpNumber", signUp.getInt("count"));
                    user.put("codeStatus", signUp.getInt("codeStatus"));
                    user.put("numberCode", signUp.getString("numberCode"));
                    list.put(user);
                }
                JSONObject reply = new JSONObject();
                reply.put("pageNo", pageNo);
                reply.put("pageSize", pageSize);
                reply.put("hasNext", end < signUps.size());
                reply.put("totalNumber", total);
                reply.put("checkedNumber", checked);
                reply.put("noCheckNumber", total - checked);
                reply.put("SignUpList", list);
                return reply;
            }
        });

        // A cancelled sign-up frees its places, and its ticket number is no longer valid.
        router.add("/Application/Activity/getActivitySignUpCancel.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                JSONObject signUp = signUpOf(s, call.requireUser(), call.param("activityId"));
                if (signUp == null) {
                    throw new ApiError(ApiError.NO_PERMISSION, "you have not signed up for this movement");
                }
                signUp.put("codeStatus", INVALID);
                return null;
            }
        });

        // codestatus: 1 accepted, 2 no longer valid, 3 already checked, 4 for another movement,
        // 5 no such number, 6 the caller is neither the publisher nor a delegate of this movement.
        router.add("/Application/Consignation/checkNumberCode.do", new Endpoint() {
            @Override
            public JSONObject handle(Call call) throws Exception {
                String checker = call.requireUser();
                String number = call.param("numberCode");
                JSONObject signUp = null;
                for (JSONObject each : s.signUps) {
                    if (each.getString("numberCode").equals(number)) {
                        signUp = each;
                    }
                }
                int status;
                if (signUp == null) {
                    status = 5;
                } else if (call.opt("activityId").length() > 0 && !call.opt("activityId").equals(signUp.getString("activityId"))) {
                    status = 4;
                } else if (!checker.equals(movement(s, signUp.getString("activityId")).optString("publisherUserId"))
                        && !ActivityEndpoints.shared.isDelegate(signUp.getString("activityId"), checker)) {
                    status = 6;
                } else if (signUp.getInt("codeStatus") == INVALID) {
                    status = 2;
                } else if (signUp.getInt("codeStatus") == CHECKED) {
                    status = 3;
                } else {
                    signUp.put("codeStatus", CHECKED);
                    status = 1;
                }
                JSONObject reply = new JSONObject();
                reply.put("codestatus", status);
                reply.put("signUpNumber", signUp == null ? 0 : signUp.getInt("count"));
                return reply;
            }
        });
    }

    /** The movement as the movement endpoints give it out; refused when there is none. */
    private static JSONObject movement(Store s, String activityId) throws Exception {
        JSONObject ask = new JSONObject();
        ask.put("id", activityId);
        JSONObject reply = s.router.dispatch("/Application/Activity/getActivityDetail.do", "application/json",
                ask.toString().getBytes("UTF-8"));
        JSONObject m = reply.optJSONObject("activityDetailList");
        if (m == null) {
            throw new ApiError(ApiError.SERVER_ERROR, "this movement does not exist");
        }
        return m;
    }

    /**
     * Checks an order of count places against the movement as it is now (the ticket sent must be
     * one of its tickets, unchanged, with places left; every required question answered; a phone
     * number the organiser can call) and returns the sign-up it would make.
     */
    private static JSONObject order(Store s, Call call, JSONObject m, String userId, int count) throws Exception {
        String activityId = m.getString("activityId");
        if (count < 1) {
            throw new ApiError(ApiError.MISSING_PARAM, "missing signUpNumber");
        }
        if (signUpOf(s, userId, activityId) != null) {
            throw new ApiError(ApiError.NO_PERMISSION, "you have already signed up for this movement");
        }
        JSONArray tickets = m.optJSONArray("ticketList");
        JSONObject ticket = null;
        for (int i = 0; tickets != null && i < tickets.length(); i++) {
            if (call.json.has("ticketId") && tickets.getJSONObject(i).optInt("ticketId") == call.json.optInt("ticketId")) {
                ticket = tickets.getJSONObject(i);
            }
        }
        int budget = m.optInt("budget");
        int online = m.optInt("onlineOrTheLine");
        int limit = m.optInt("numerCountLimit");
        int sold = m.optInt("signUpNumber");
        if (tickets != null && tickets.length() > 0) {
            if (ticket == null || ticket.optInt("budget") != call.json.optInt("budget")
                    || ticket.optInt("onlineOrTheLine") != call.json.optInt("onlineOrTheLine")
                    || !ticket.optString("name").equals(call.opt("name"))) {
                throw new ApiError(TRY_AGAIN, "the tickets have changed");
            }
            budget = ticket.optInt("budget");
            online = ticket.optInt("onlineOrTheLine");
            limit = ticket.optInt("numerCountLimit");
            sold = ticket.optInt("signUpNumber");
        }
        if (limit > 0 && sold + count > limit) {
            throw new ApiError(TRY_AGAIN, "not enough places left");
        }
        JSONArray asked = s.questions.get(activityId);
        JSONArray answers = call.json.optJSONArray("answerList");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            JSONObject question = asked.getJSONObject(i);
            String value = "";
            for (int j = 0; answers != null && j < answers.length(); j++) {
                if (answers.getJSONObject(j).optInt("questionId") == question.optInt("id")) {
                    value = answers.getJSONObject(j).optString("value").trim();
                }
            }
            if (question.optInt("isNeed") == 1 && value.length() == 0) {
                throw new ApiError(ApiError.MISSING_PARAM, "please answer: " + question.optString("name"));
            }
        }
        JSONObject user = call.state.user(userId);
        String phone = call.opt("telnumber");
        if (phone.length() == 0 && user != null) {
            phone = user.optString("telnumber");
        }
        if (phone.length() == 0) {
            throw new ApiError(ApiError.MISSING_PARAM, "missing telnumber");
        }
        JSONObject signUp = new JSONObject();
        signUp.put("userId", userId);
        signUp.put("userName", user == null ? "" : user.optString("userName"));
        signUp.put("activityId", activityId);
        signUp.put("ticketId", ticket == null ? 0 : ticket.optInt("ticketId"));
        signUp.put("count", count);
        signUp.put("budget", budget);
        signUp.put("onlineOrTheLine", online);
        signUp.put("telnumber", phone);
        signUp.put("answerList", answers == null ? new JSONArray() : answers);
        return signUp;
    }

    /** Keeps a sign-up with a new 12-digit ticket number, not checked yet, and tells the publisher. */
    private static void add(Store s, JSONObject signUp) throws JSONException {
        String number;
        boolean taken;
        do {
            number = String.valueOf(100000000000L + (long) (s.random.nextDouble() * 900000000000L));
            taken = false;
            for (JSONObject each : s.signUps) {
                taken |= each.getString("numberCode").equals(number);
            }
        } while (taken);
        signUp.put("numberCode", number);
        signUp.put("codeStatus", UNCHECKED);
        signUp.put("time", System.currentTimeMillis());
        s.signUps.add(signUp);
        JSONObject m = ActivityEndpoints.shared.byId.get(signUp.getString("activityId"));
        ActivityEndpoints.notice(s.router.state(), m, signUp.getString("userId"), m.getString("publisherUserId"), 1,
                signUp.optString("userName") + " signed up for " + m.optString("theme"));
    }

    /** The user's sign-up for the movement that was not cancelled, or null. */
    private static JSONObject signUpOf(Store s, String userId, String activityId) throws JSONException {
        for (JSONObject signUp : active(s, activityId)) {
            if (signUp.getString("userId").equals(userId)) {
                return signUp;
            }
        }
        return null;
    }

    private static List<JSONObject> active(Store s, String activityId) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject signUp : s.signUps) {
            if (signUp.getString("activityId").equals(activityId) && signUp.getInt("codeStatus") != INVALID) {
                list.add(signUp);
            }
        }
        return list;
    }

    /** Gives the user an unused voucher {id, time, status 0} (LevelEndpoints.giveVoucher). */
    static void addVoucher(String userId) throws JSONException {
        Store s = store;
        synchronized (s.router.state()) {
            JSONArray list = vouchersOf(s, userId);
            list.put(new JSONObject().put("id", list.length() + 1).put("time", System.currentTimeMillis()).put("status", 0));
        }
    }

    private static JSONArray vouchersOf(Store s, String userId) {
        JSONArray list = s.vouchers.get(userId);
        if (list == null) {
            list = new JSONArray();
            s.vouchers.put(userId, list);
        }
        return list;
    }

    private static JSONObject unusedVoucher(Store s, String userId) throws JSONException {
        JSONArray list = vouchersOf(s, userId);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("status") == 0) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }
}
