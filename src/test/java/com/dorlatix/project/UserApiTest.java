/*
 * Covers user registration, login, session handling and admin user management through API calls.
 * The tests check payloads, error codes and, in two places, the user table itself via jdbc. The
 * first test takes one anonymous client through failed and successful registration, login,
 * current-user and stats lookups, then logout. Login state stays with that client, so a new Client
 * is still unauthenticated. The second test works with the admin1 and plain1 accounts, so the user
 * counts it asserts include those two.
 */
package com.dorlatix.project;

import static com.dorlatix.project.common.ErrorCode.NOT_FOUND_ERROR;
import static com.dorlatix.project.common.ErrorCode.NOT_LOGIN_ERROR;
import static com.dorlatix.project.common.ErrorCode.NO_AUTH_ERROR;
import static com.dorlatix.project.common.ErrorCode.OPERATION_ERROR;
import static com.dorlatix.project.common.ErrorCode.PARAMS_ERROR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class UserApiTest extends ApiTestBase {

    @Test
    void registerLoginCurrentStatsAndLogout() throws Exception {
        Client client = new Client();
        // A password that does not match checkPassword is refused, and so is an empty password.
        assertEquals(PARAMS_ERROR.getCode(), client.error("POST", "/user/register", JSON.createObjectNode()
                .put("username", "alice").put("password", "secret1").put("checkPassword", "secret2")));
        assertEquals(PARAMS_ERROR.getCode(), client.error("POST", "/user/register", JSON.createObjectNode()
                .put("username", "alice").put("password", "").put("checkPassword", "")));
        // The returned id is used later to read the stored row and to compare against the login
        // response.
        long id = client.ok("POST", "/user/register", JSON.createObjectNode()
                .put("username", "alice").put("password", "secret1").put("checkPassword", "secret1")).asLong();
        // Registering the same username a second time is refused with PARAMS_ERROR.
        assertEquals(PARAMS_ERROR.getCode(), client.error("POST", "/user/register", JSON.createObjectNode()
                .put("username", "alice").put("password", "secret1").put("checkPassword", "secret1")));
        // A "$2" prefix is how bcrypt hashes begin, so the plain password is not what gets stored.
        assertTrue(jdbc.queryForObject("SELECT password FROM user WHERE id = ?", String.class, id).startsWith("$2"),
                "password is stored hashed");

        assertEquals(NOT_LOGIN_ERROR.getCode(), client.error("GET", "/user/current", null));
        // A wrong password gives PARAMS_ERROR, not NOT_LOGIN_ERROR.
        assertEquals(PARAMS_ERROR.getCode(), client.error("POST", "/user/login",
                JSON.createObjectNode().put("username", "alice").put("password", "wrong12")));
        JsonNode user = client.ok("POST", "/user/login",
                JSON.createObjectNode().put("username", "alice").put("password", "secret1"));
        assertEquals(id, user.get("id").asLong());
        // The login response carries the user id but a null password field.
        assertTrue(user.get("password").isNull());

        assertEquals("alice", client.ok("GET", "/user/current", null).get("username").asText());
        JsonNode stats = client.ok("GET", "/user/stats/mine", null);
        // A newly registered user has zero monthly charges.
        assertEquals(0, stats.get("monthlyCharges").asInt());

        // After logout, both the current-user and stats endpoints need a login again.
        client.ok("POST", "/user/logout", null);
        assertEquals(NOT_LOGIN_ERROR.getCode(), client.error("GET", "/user/current", null));
        assertEquals(NOT_LOGIN_ERROR.getCode(), client.error("GET", "/user/stats/mine", null));
        // another client never sees someone else's login
        assertEquals(NOT_LOGIN_ERROR.getCode(), new Client().error("GET", "/user/current", null));
    }

    @Test
    void adminManagesUsersAndPlainUserIsRefused() throws Exception {
        Client admin = login("admin1", true);
        Client plain = login("plain1", false);
        long adminId = admin.ok("GET", "/user/current", null).get("id").asLong();

        // A plain user is refused the user list, the admin summary and adding users.
        assertEquals(NO_AUTH_ERROR.getCode(), plain.error("GET", "/user/list", null));
        assertEquals(NO_AUTH_ERROR.getCode(), plain.error("GET", "/admin/stats/summary", null));
        assertEquals(NO_AUTH_ERROR.getCode(), plain.error("POST", "/user/admin/add",
                JSON.createObjectNode().put("username", "bob01").put("password", "secret1").put("role", "user")));

        // The admin add returns the new user id. The initial balance of 5 is overwritten below.
        long bobId = admin.ok("POST", "/user/admin/add", JSON.createObjectNode()
                .put("username", "bob01").put("password", "secret1").put("role", "user").put("balance", 5)).asLong();
        // The role "root" is not accepted.
        assertEquals(PARAMS_ERROR.getCode(), admin.error("POST", "/user/admin/add", JSON.createObjectNode()
                .put("username", "bob02").put("password", "secret1").put("role", "root")));
        // Three users: admin1, plain1 and bob01.
        assertEquals(3, admin.ok("GET", "/user/list", null).size());

        admin.ok("PUT", "/user/admin/update", JSON.createObjectNode().put("id", bobId).put("balance", 42.5));
        // The balance 42.5 is stored as 42.50. compareTo returns 0 for equal values even when the
        // scale differs, which equals would not.
        assertEquals(0, new BigDecimal("42.50").compareTo(
                jdbc.queryForObject("SELECT balance FROM user WHERE id = ?", BigDecimal.class, bobId)));
        // An admin cannot change their own role, and cannot delete themselves, without getting
        // OPERATION_ERROR.
        assertEquals(OPERATION_ERROR.getCode(), admin.error("PUT", "/user/admin/update",
                JSON.createObjectNode().put("id", adminId).put("role", "user")));

        assertEquals(OPERATION_ERROR.getCode(), admin.error("DELETE", "/user/delete/" + adminId, null));
        assertTrue(admin.ok("DELETE", "/user/delete/" + bobId, null).asBoolean());
        // Deleting the same user again gives NOT_FOUND, and the list drops back to two users.
        assertEquals(NOT_FOUND_ERROR.getCode(), admin.error("DELETE", "/user/delete/" + bobId, null));
        assertEquals(2, admin.ok("GET", "/user/list", null).size());
        // Logging in as the deleted bob01 fails with the same PARAMS_ERROR as a wrong password.
        assertEquals(PARAMS_ERROR.getCode(), new Client().error("POST", "/user/login",
                JSON.createObjectNode().put("username", "bob01").put("password", "secret1")));
    }
}
