/*
 * Drives whole charging sessions through the running server. Tests create spots and robots as
 * admin, then request, stop, cancel and pay as users, and read the database directly to check
 * session, robot, spot and task states. Robot replies come either from the bash script launched by
 * startRobotStandIn or from acknowledgements the test publishes itself through the server's own
 * MQTT client. Because MQTT handling is asynchronous, tests poll database state with waitFor, and
 * any launched script is killed after each test.
 */
package com.dorlatix.project;

import static com.dorlatix.project.common.ErrorCode.NOT_FOUND_ERROR;
import static com.dorlatix.project.common.ErrorCode.NO_AUTH_ERROR;
import static com.dorlatix.project.common.ErrorCode.OPERATION_ERROR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlatix.project.config.properties.MqttProperties;
import com.dorlatix.project.service.impl.TaskTimeoutHandler;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The charging jobs end to end: HTTP in, MQTT commands out to the robot stand-in in stubs/, its
 * acknowledgements back in.
 */
class ChargingFlowTest extends ApiTestBase {

    /**
     * Supplies the command and status topic bases, so the script and the hand-built acks use the
     * same topics as the server.
     */
    @Autowired
    private MqttProperties mqttProperties;

    /**
     * The server's own client bean. Tests publish acks through it and disconnect it to make the
     * broker unreachable for a request.
     */
    @Autowired
    private MqttClient mqttClient;

    @Autowired
    private MqttConnectOptions mqttConnectOptions;

    /**
     * Invoked directly so the timeout check runs exactly when the test wants.
     */
    @Autowired
    private TaskTimeoutHandler taskTimeoutHandler;

    /**
     * Stays null in tests that never launch the script, which stopRobot checks before killing
     * anything.
     */
    private Process robot;

    @AfterEach
    void stopRobot() {
        if (robot != null) {
            // Kills the script's child processes first, because destroying only the bash process
            // could leave them running into the next test.
            robot.descendants().forEach(ProcessHandle::destroy);
            robot.destroy();
        }
    }

    /** Starts stubs/robot.sh for the uid and waits until it has reported itself online. */
    private void startRobotStandIn(String robotUid) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("bash", "stubs/robot.sh", robotUid)
                .redirectErrorStream(true).redirectOutput(new File("target/robot-stand-in.log"));
        builder.environment().put("COMMAND_TOPIC_BASE", mqttProperties.getCommandTopicBase());
        builder.environment().put("STATUS_TOPIC_BASE", mqttProperties.getStatusTopicBase());
        // The script reads these three settings from its environment.
        builder.environment().put("DELAY", "1");
        robot = builder.start();
        // Treats the script's online report as received once the server has stored the robot with
        // battery_level 100.
        waitFor("robot online", () -> jdbc.queryForObject(
                "SELECT COUNT(*) FROM charging_robot WHERE robot_uid = ? AND battery_level = 100", Integer.class, robotUid) == 1);
        Thread.sleep(1000); // its subscription follows the online report
    }

    /**
     * Like BooleanSupplier but allowed to throw checked exceptions, so lambdas can run database
     * queries.
     */
    private interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Polls up to 100 times at 200 ms intervals, so it gives up after about 20 seconds plus the
     * time the checks take, and fails the test naming what it waited for.
     */
    private void waitFor(String what, Condition condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (condition.met()) {
                return;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private String sessionStatus(long sessionId) {
        // queryForObject throws EmptyResultDataAccessException when no row has the id, so waitFor
        // would stop with that exception instead of timing out.
        return jdbc.queryForObject("SELECT status FROM charging_session WHERE id = ?", String.class, sessionId);
    }

    private void waitForSession(long sessionId, String status) throws Exception {
        // Calls equals on the expected status, so a null column value yields false instead of a
        // NullPointerException.
        waitFor("session " + status, () -> status.equals(sessionStatus(sessionId)));
    }

    /**
     * Adds an IDLE robot and a spot as admin and returns the spot id that the add endpoint sends
     * back as data.
     */
    private long addSpotAndRobot(Client admin, String spotUid, String robotUid) throws Exception {
        admin.ok("POST", "/admin/robot/add", JSON.createObjectNode().put("robotUid", robotUid).put("status", "IDLE"));
        return admin.ok("POST", "/admin/spot/add", JSON.createObjectNode().put("spotUid", spotUid)).asLong();
    }

    /** Answers the only task, the session's MOVE, as robot R-1 would; rest holds the ack's outcome fields. */
    private void ackMove(String rest) throws Exception {
        // queryForObject needs exactly one row, so this works only while the session's MOVE
        // command is the only task in the table.
        long taskId = jdbc.queryForObject("SELECT id FROM robot_task", Long.class);
        // Builds the ack by hand in snake_case JSON; for example, task id 7 with rest "success":
        // true yields {"command_ack": ..., "task_id": 7, "success": true}, with the command_ack
        // text copied verbatim.
        String ack = "{\"command_ack\": \"移动到指定点\", \"task_id\": " + taskId + ", " + rest + "}";
        // Published at QoS 1 and not retained on R-1's status topic, where the server's own
        // subscription receives it, so ackMove only suits tests whose robot is R-1.
        mqttClient.publish(mqttProperties.getStatusTopicBase() + "/R-1", ack.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private JsonNode session(long id) {
        // Builds the PaymentRequest body used for pay, cancel and stop.
        return JSON.createObjectNode().put("sessionId", id);
    }

    /** Requests charging at the spot and stops it once charging, leaving the session to be paid. */
    private long chargeUntilPaymentPending(Client user, long spotId) throws Exception {
        // The request endpoint returns the new session id as data.
        long sessionId = user.ok("POST", "/session/request", JSON.createObjectNode().put("spotId", spotId)).asLong();
        waitForSession(sessionId, "CHARGING_STARTED");
        // Stop returns true as soon as it is accepted; PAYMENT_PENDING is set later,
        // asynchronously, hence the wait.
        assertTrue(user.ok("POST", "/session/stop", session(sessionId)).asBoolean());
        waitForSession(sessionId, "PAYMENT_PENDING");
        return sessionId;
    }

    /**
     * Full successful path with the script answering: request, charge, stop and pay, with checks
     * that a second user can neither take the held spot nor touch the session.
     */
    @Test
    void userChargesFromRequestToPaid() throws Exception {
        Client admin = login("admin1", true);
        long spotId = addSpotAndRobot(admin, "A-01", "R-1");
        startRobotStandIn("R-1");
        Client user = login("alice", false);
        Client other = login("mallory", false);
        long userId = user.ok("GET", "/user/current", null).get("id").asLong();

        long sessionId = user.ok("POST", "/session/request", JSON.createObjectNode().put("spotId", spotId)).asLong();
        // The spot is now held, so the second user's request gets NOT_FOUND_ERROR, the same code
        // as for a spot id that does not exist.
        assertEquals(NOT_FOUND_ERROR.getCode(), other.error("POST", "/session/request", JSON.createObjectNode().put("spotId", spotId)));
        assertEquals(NOT_FOUND_ERROR.getCode(), other.error("POST", "/session/request", JSON.createObjectNode().put("spotId", 999999)));
        waitForSession(sessionId, "CHARGING_STARTED");

        JsonNode active = user.ok("GET", "/session/my/active", null);
        assertEquals(sessionId, active.get("id").asLong());
        assertEquals("R-1", active.get("robotUidSnapshot").asText());
        // While the session is charging, both the robot and the spot are marked CHARGING.
        assertEquals("CHARGING", jdbc.queryForObject("SELECT status FROM charging_robot WHERE robot_uid = 'R-1'", String.class));
        assertEquals("CHARGING", jdbc.queryForObject("SELECT status FROM parking_spot WHERE id = ?", String.class, spotId));
        // For another user's session, reading, stopping and cancelling all give NO_AUTH_ERROR.
        assertEquals(NO_AUTH_ERROR.getCode(), other.error("GET", "/session/get?id=" + sessionId, null));
        assertEquals(NO_AUTH_ERROR.getCode(), other.error("POST", "/session/stop", session(sessionId)));
        assertEquals(NO_AUTH_ERROR.getCode(), other.error("POST", "/session/cancel", session(sessionId)));

        // Charges for at least a second so the recorded duration is at least 1.
        Thread.sleep(1000);
        assertTrue(user.ok("POST", "/session/stop", session(sessionId)).asBoolean());
        waitForSession(sessionId, "PAYMENT_PENDING");
        JsonNode finished = user.ok("GET", "/session/get?id=" + sessionId, null);
        BigDecimal cost = finished.get("cost").decimalValue();
        // compareTo ignores scale, so a cost of 0.5 or 0.50 both pass.
        assertEquals(0, new BigDecimal("0.50").compareTo(cost), "a short charge costs the minimum");
        assertTrue(finished.get("totalDurationSeconds").asInt() >= 1);
        assertTrue(finished.get("energyConsumedKwh").decimalValue().signum() > 0);
        // Cancel is refused once charging has been stopped.
        assertEquals(OPERATION_ERROR.getCode(), user.error("POST", "/session/cancel", session(sessionId)));

        // A newly registered user has balance 0, so paying fails until the admin sets the balance
        // to 10.
        assertEquals(OPERATION_ERROR.getCode(), user.error("POST", "/session/pay", session(sessionId)), "balance is 0");
        admin.ok("PUT", "/user/admin/update", JSON.createObjectNode().put("id", userId).put("balance", 10));
        // On pay, the other user gets NOT_FOUND_ERROR rather than NO_AUTH_ERROR.
        assertEquals(NOT_FOUND_ERROR.getCode(), other.error("POST", "/session/pay", session(sessionId)));
        assertTrue(user.ok("POST", "/session/pay", session(sessionId)).asBoolean());
        assertEquals(OPERATION_ERROR.getCode(), user.error("POST", "/session/pay", session(sessionId)), "paid once only");

        // The balance after paying is 10 minus the cost; for example, 10 - 0.50 = 9.50.
        assertEquals(0, new BigDecimal("10").subtract(cost).compareTo(
                user.ok("GET", "/user/current", null).get("balance").decimalValue()));
        // The list covers only the caller's own sessions, so the other user's total is 0.
        JsonNode mine = user.ok("POST", "/session/my/list/page", JSON.createObjectNode());
        assertEquals(1, mine.get("total").asInt());
        assertEquals("PAID", mine.get("records").get(0).get("paymentStatus").asText());
        assertEquals(0, other.ok("POST", "/session/my/list/page", JSON.createObjectNode()).get("total").asInt());
        // With the session paid there is no active session, so data comes back as JSON null.
        assertTrue(user.ok("GET", "/session/my/active", null).isNull());
        // After payment the robot is IDLE and the spot AVAILABLE again.
        assertEquals("IDLE", jdbc.queryForObject("SELECT status FROM charging_robot WHERE robot_uid = 'R-1'", String.class));
        assertEquals("AVAILABLE", jdbc.queryForObject("SELECT status FROM parking_spot WHERE id = ?", String.class, spotId));
        assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM robot_task WHERE status = 'COMPLETED'", Integer.class),
                "move, start and stop each acknowledged");
    }

    /**
     * Covers failure paths: a request before any robot exists, a request while the broker is
     * unreachable, and a cancel before charging. In each case the robot and spot must end up free.
     */
    @Test
    void userCancelsAndRequestsWithoutRobotFail() throws Exception {
        Client admin = login("admin1", true);
        long spotId = admin.ok("POST", "/admin/spot/add", JSON.createObjectNode().put("spotUid", "A-01")).asLong();
        Client user = login("alice", false);
        // With no robot added the request fails, and the spot stays AVAILABLE.
        assertEquals(OPERATION_ERROR.getCode(), user.error("POST", "/session/request", JSON.createObjectNode().put("spotId", spotId)));
        assertEquals("AVAILABLE", jdbc.queryForObject("SELECT status FROM parking_spot WHERE id = ?", String.class, spotId));

        admin.ok("POST", "/admin/robot/add", JSON.createObjectNode().put("robotUid", "R-1").put("status", "IDLE"));
        // Disconnecting the server's client makes the MOVE command unsendable, and the finally
        // block reconnects it so the rest of the test has a working client.
        mqttClient.disconnect();
        try {
            assertEquals(OPERATION_ERROR.getCode(), user.error("POST", "/session/request", JSON.createObjectNode().put("spotId", spotId)), "broker unreachable");
        } finally {
            mqttClient.connect(mqttConnectOptions);
        }
        // After the failed send, the robot is IDLE, the spot AVAILABLE, and no robot_task row
        // remains.
        assertEquals("IDLE", jdbc.queryForObject("SELECT status FROM charging_robot", String.class));
        assertEquals("AVAILABLE", jdbc.queryForObject("SELECT status FROM parking_spot WHERE id = ?", String.class, spotId));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM robot_task", Integer.class), "no task left unsent");

        // No script runs in this test, so the MOVE task stays unanswered.
        long sessionId = user.ok("POST", "/session/request", JSON.createObjectNode().put("spotId", spotId)).asLong();
        // These states are checked right after the request returns, with no waiting, so the
        // request call itself must set them.
        assertEquals("ROBOT_ASSIGNED", sessionStatus(sessionId));
        assertEquals("MOVING", jdbc.queryForObject("SELECT status FROM charging_robot", String.class));
        assertEquals(OPERATION_ERROR.getCode(), user.error("POST", "/session/stop", session(sessionId)), "not charging yet");

        // Cancelling frees the robot and spot and marks the unanswered MOVE task FAILED.
        assertTrue(user.ok("POST", "/session/cancel", session(sessionId)).asBoolean());
        assertEquals("CANCELLED_BY_USER", sessionStatus(sessionId));
        assertEquals("IDLE", jdbc.queryForObject("SELECT status FROM charging_robot", String.class));
        assertEquals("AVAILABLE", jdbc.queryForObject("SELECT status FROM parking_spot WHERE id = ?", String.class, spotId));
        assertEquals("FAILED", jdbc.queryForObject("SELECT status FROM robot_task", String.class));
    }

    /**
     * A negative MOVE acknowledgement ends the session in ERROR, marks the task FAILED, and frees
     * the robot and spot.
     */
    @Test
    void robotFailureAckEndsSessionWithError() throws Exception {
        Client admin = login("admin1", true);
        long spotId = addSpotAndRobot(admin, "A-01", "R-1");
        long sessionId = login("alice", false).ok("POST", "/session/request", JSON.createObjectNode().put("spotId", spotId)).asLong();

        // Produces an ack ending in "success": false, "message": "blocked"}.
        ackMove("\"success\": false, \"message\": \"blocked\"");
        waitForSession(sessionId, "ERROR");
        assertEquals("FAILED", jdbc.queryForObject("SELECT status FROM robot_task", String.class));
        assertEquals("IDLE", jdbc.queryForObject("SELECT status FROM charging_robot", String.class));
        assertEquals("AVAILABLE", jdbc.queryForObject("SELECT status FROM parking_spot", String.class));
    }

    /**
     * Once its MOVE is acknowledged the robot is CHARGING, so a second user's request at another
     * spot finds no free robot.
     */
    @Test
    void robotAtSpotIsNotAssignedToAnotherSession() throws Exception {
        Client admin = login("admin1", true);
        long spotId = addSpotAndRobot(admin, "A-01", "R-1");
        long otherSpotId = admin.ok("POST", "/admin/spot/add", JSON.createObjectNode().put("spotUid", "A-02")).asLong();
        Client user = login("alice", false);
        long sessionId = user.ok("POST", "/session/request", JSON.createObjectNode().put("spotId", spotId)).asLong();

        // A successful MOVE ack moves the session to ROBOT_ARRIVED; with no script running,
        // nothing acknowledges a later command.
        ackMove("\"success\": true");
        waitForSession(sessionId, "ROBOT_ARRIVED");
        assertEquals("CHARGING", jdbc.queryForObject("SELECT status FROM charging_robot", String.class));
        // The robot is busy at the first spot, so the other request fails and the other spot stays
        // AVAILABLE.
        assertEquals(OPERATION_ERROR.getCode(), login("bobby", false).error("POST", "/session/request", JSON.createObjectNode().put("spotId", otherSpotId)));
        assertEquals("AVAILABLE", jdbc.queryForObject("SELECT status FROM parking_spot WHERE id = ?", String.class, otherSpotId));

        assertTrue(user.ok("POST", "/session/cancel", session(sessionId)).asBoolean());
        assertEquals("AVAILABLE", jdbc.queryForObject("SELECT status FROM parking_spot WHERE id = ?", String.class, spotId), "cancelling at the spot frees it");
    }

    /**
     * Runs the timeout check by hand. A fresh SENT task is left alone, but once its sent_time is
     * ten minutes old, the check marks it TIMED_OUT, ends the session in ERROR, and frees the
     * robot and spot.
     */
    @Test
    void timeoutCheckEndsSessionOfUnansweredTask() throws Exception {
        Client admin = login("admin1", true);
        long spotId = addSpotAndRobot(admin, "A-01", "R-1");
        long sessionId = login("alice", false).ok("POST", "/session/request", JSON.createObjectNode().put("spotId", spotId)).asLong();

        taskTimeoutHandler.checkAndHandleTimedOutTasks();
        assertEquals("SENT", jdbc.queryForObject("SELECT status FROM robot_task", String.class), "not old enough yet");
        // Ten minutes is past the timeout, as the following assertions show.
        jdbc.update("UPDATE robot_task SET sent_time = NOW() - INTERVAL 10 MINUTE");
        taskTimeoutHandler.checkAndHandleTimedOutTasks();

        assertEquals("TIMED_OUT", jdbc.queryForObject("SELECT status FROM robot_task", String.class));
        assertEquals("ERROR", sessionStatus(sessionId));
        assertEquals("IDLE", jdbc.queryForObject("SELECT status FROM charging_robot", String.class));
        assertEquals("AVAILABLE", jdbc.queryForObject("SELECT status FROM parking_spot", String.class));
    }

    /**
     * Builds one paid and one open session over three spots and two robots, then checks the admin
     * list's filter and sort and the summary counts.
     */
    @Test
    void adminListsSessionsAndSeesSummary() throws Exception {
        Client admin = login("admin1", true);
        long spotId = addSpotAndRobot(admin, "A-01", "R-1");
        long otherSpotId = admin.ok("POST", "/admin/spot/add", JSON.createObjectNode().put("spotUid", "A-02")).asLong();
        admin.ok("POST", "/admin/spot/add", JSON.createObjectNode().put("spotUid", "A-03"));
        // R-2 is added OFFLINE and never launched, so it counts in totalRobots but not in
        // onlineRobots.
        admin.ok("POST", "/admin/robot/add", JSON.createObjectNode().put("robotUid", "R-2").put("status", "OFFLINE"));
        startRobotStandIn("R-1");
        Client user = login("alice", false);
        // The balance of 20 is set directly so the first session can be paid.
        jdbc.update("UPDATE user SET balance = 20 WHERE username = 'alice'");

        long paidId = chargeUntilPaymentPending(user, spotId);
        user.ok("POST", "/session/pay", session(paidId));
        // The second session stays CHARGING_STARTED, which accounts for the one active session and
        // the one charging robot in the summary.
        long openId = user.ok("POST", "/session/request", JSON.createObjectNode().put("spotId", otherSpotId)).asLong();
        waitForSession(openId, "CHARGING_STARTED");

        JsonNode page = admin.ok("POST", "/admin/session/list/page", JSON.createObjectNode());
        assertEquals(2, page.get("total").asInt());
        // Each record carries the owning user, but that user's password field must come back null.
        assertEquals("alice", page.get("records").get(0).get("user").get("username").asText());
        assertTrue(page.get("records").get(0).get("user").get("password").isNull());
        JsonNode paid = admin.ok("POST", "/admin/session/list/page", JSON.createObjectNode().put("paymentStatus", "PAID"));
        assertEquals(1, paid.get("total").asInt());
        assertEquals(paidId, paid.get("records").get(0).get("id").asLong());
        // sortField id with sortOrder "descend" puts the newer, still-open session first.
        assertEquals(openId, admin.ok("POST", "/admin/session/list/page", JSON.createObjectNode()
                .put("sortField", "id").put("sortOrder", "descend")).get("records").get(0).get("id").asLong());

        JsonNode stats = admin.ok("GET", "/admin/stats/summary", null);
        BigDecimal cost = jdbc.queryForObject("SELECT cost FROM charging_session WHERE id = ?", BigDecimal.class, paidId);
        // Both sessions were made today, but only the paid one counts as revenue, so today's and
        // total revenue both equal its cost.
        assertEquals(2, stats.get("todaySessions").asInt());
        assertEquals(0, cost.compareTo(stats.get("todayRevenue").decimalValue()));
        assertEquals(0, cost.compareTo(stats.get("totalRevenue").decimalValue()));
        assertEquals(1, stats.get("activeSessions").asInt());
        assertEquals(2, stats.get("totalRobots").asInt());
        assertEquals(1, stats.get("onlineRobots").asInt(), "R-2 is offline");
        assertEquals(1, stats.get("chargingRobots").asInt());
        // R-1 is charging and R-2 is offline, so no robot is idle.
        assertEquals(0, stats.get("idleRobots").asInt());
        // Two of the three spots are free, because the open session holds one.
        assertEquals(2, stats.get("availableParkingSpots").asInt());
        assertEquals(3, stats.get("totalParkingSpots").asInt());
        // The users counted are the admin and the one regular user.
        assertEquals(2, stats.get("totalUsers").asInt());
    }
}
