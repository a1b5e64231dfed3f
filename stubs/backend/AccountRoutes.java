package backend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Account endpoints as LoginTask, RegisterTask, DeleteAccountRequest,
 * ResendEmailConfirmationRequest, CouponCodeInfoRequest and PurchaseVerifyTask call them. Users
 * live in memory; the licence side always refuses: a sent subscription token is answered
 * "invalid", no coupon code is known unless a test adds one to BackendState.coupons (which only
 * describes the offer) and no purchase is ever verified.
 */
final class AccountRoutes {

    /** The shortest password register accepts, sent back as InvalidPasswordLength;n. */
    static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * The in-app products that the licence screen offers (setting in_app_products_list); buying
     * one goes to Play Billing, which never pays here, and its verification is refused.
     */
    static final String PRODUCTS = """
            {"products": [
             {"title": "Plus", "description": "All maps and features.",
              "items": [
               {"product_id": "plus_12_months", "price": "29,99 €", "subscription_length_months": 12},
               {"product_id": "plus_24_months", "price": "49,99 €", "subscription_length_months": 24}
              ]}
            ]}
            """;

    static final class User {
        final String id = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString();
        final String email;
        final String password;
        boolean emailConfirmed;

        User(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    /** Users by e-mail address and by auth token. */
    private static final Map<String, User> byEmail = new HashMap<>();
    private static final Map<String, User> byToken = new HashMap<>();

    private AccountRoutes() {
    }

    static void register() {
        synchronized (AccountRoutes.class) {
            byEmail.clear();
            byToken.clear();
        }
        BackendServer.route("POST", "/login", AccountRoutes::login);
        BackendServer.route("POST", "/register", AccountRoutes::registerUser);
        BackendServer.route("DELETE", "/delete-account", AccountRoutes::deleteAccount);
        BackendServer.route("GET", "/resend-email-confirmation", AccountRoutes::resendConfirmation);
        BackendServer.route("GET", "/m/cc/{code}", AccountRoutes::couponInfo);
        BackendServer.route("POST", "/purchase/android/billing/verify", AccountRoutes::verifyPurchase);
    }

    /** A known coupon's description and expiration_date, else CouponCodeNotValid. */
    private static void couponInfo(BackendServer.Call call) throws IOException {
        BackendState.Coupon coupon = BackendState.coupons.get(call.pathParam("code"));
        if (coupon == null) {
            call.error(400, "CouponCodeNotValid");
            return;
        }
        call.json(BackendState.json(Map.of("coupon_description", coupon.description(), "expiration_date", coupon.expirationDate())));
    }

    /** The user of the call's "Authorization: Token" header, null when none matches. */
    static synchronized User user(BackendServer.Call call) {
        String token = call.authToken();
        return token == null ? null : byToken.get(token);
    }

    /**
     * The user of the call, or null after answering 401 NotAuthenticated (which the app reads
     * as InternalServiceError).
     */
    static User requireUser(BackendServer.Call call) throws IOException {
        User user = user(call);
        if (user == null) {
            call.error(401, "NotAuthenticated");
        }
        return user;
    }

    private static void login(BackendServer.Call call) throws IOException {
        Map<String, String> form = call.form();
        if (SyncRoutes.tooOld(call)) {
            call.error(400, "TooOldApplicationVersion");
            return;
        }
        User user;
        synchronized (AccountRoutes.class) {
            user = byEmail.get(String.valueOf(form.get("username")).toLowerCase());
        }
        if (user == null || !user.password.equals(form.get("password"))) {
            call.error(400, "InvalidLogin");
            return;
        }
        answerLogin(call, user);
    }

    private static void registerUser(BackendServer.Call call) throws IOException {
        Map<String, String> form = call.form();
        if (SyncRoutes.tooOld(call)) {
            call.error(400, "TooOldApplicationVersion");
            return;
        }
        String email = form.get("username");
        String password = form.get("password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            call.error(400, "InvalidEmailAddress");
            return;
        }
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            call.error(400, "InvalidPasswordLength;" + MIN_PASSWORD_LENGTH);
            return;
        }
        User user = new User(email, password);
        synchronized (AccountRoutes.class) {
            if (byEmail.containsKey(email.toLowerCase())) {
                call.error(400, "DuplicateUser");
                return;
            }
            byEmail.put(email.toLowerCase(), user);
            byToken.put(user.token, user);
        }
        answerLogin(call, user);
    }

    /** LoginResponse fields plus the settings array; a sent subscription token is refused. */
    private static void answerLogin(BackendServer.Call call, User user) throws IOException {
        refuseToken(call);
        Map<String, Object> body = new HashMap<>();
        body.put("auth_token", user.token);
        body.put("user_id", user.id);
        body.put("email", user.email);
        body.put("email_confirmed", user.emailConfirmed);
        body.put("settings", new ArrayList<>());
        call.json(BackendState.json(body));
    }

    /** Answers x-ks-subscription-token-status: invalid when the query names a token (t). */
    static void refuseToken(BackendServer.Call call) {
        String token = call.query("t");
        if (token != null && !token.isEmpty()) {
            call.setHeader("x-ks-subscription-token-status", "invalid");
        }
    }

    private static void deleteAccount(BackendServer.Call call) throws IOException {
        User user = requireUser(call);
        if (user == null) {
            return;
        }
        synchronized (AccountRoutes.class) {
            byEmail.remove(user.email.toLowerCase());
            byToken.remove(user.token);
        }
        call.reply(200, "text/plain", new byte[0]);
    }

    private static void resendConfirmation(BackendServer.Call call) throws IOException {
        if (requireUser(call) != null) {
            // No mail leaves the stand-in; the request is only acknowledged.
            call.reply(200, "text/plain", new byte[0]);
        }
    }

    /** No purchase token is ever valid here: the licence side refuses. */
    private static void verifyPurchase(BackendServer.Call call) throws IOException {
        Map<String, String> form = call.form();
        if (form.get("product_id") == null || form.get("purchase_token") == null) {
            call.error(400, "InvalidTicket");
            return;
        }
        if (form.get("coupon_code") != null) {
            call.error(400, "CouponCodeNotValid");
            return;
        }
        call.error(400, "InvalidTicket");
    }
}
