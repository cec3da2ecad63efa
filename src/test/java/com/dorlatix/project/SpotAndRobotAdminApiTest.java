/*
 * Drives the admin endpoints for parking spots and robots through API calls and checks both the
 * returned data and the error codes for bad input or missing rights. Each test logs in an admin
 * client and, where needed, a plain client. It then creates records, updates them, reads them
 * back, pages through them and deletes one. Later assertions depend on the records made earlier in
 * the same method. The totals asserted count only rows added within that test, so they hold only
 * if each test starts with no spots or robots.
 */
package com.dorlatix.project;

import static com.dorlatix.project.common.ErrorCode.NOT_FOUND_ERROR;
import static com.dorlatix.project.common.ErrorCode.NO_AUTH_ERROR;
import static com.dorlatix.project.common.ErrorCode.PARAMS_ERROR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class SpotAndRobotAdminApiTest extends ApiTestBase {

    @Test
    void adminManagesParkingSpots() throws Exception {
        Client admin = login("admin1", true);
        // The add response body is the new id. A-01 sets no robotAssignable flag, yet it later
        // shows up among assignable spots, so an unset flag counts as assignable.
        long a1 = admin.ok("POST", "/admin/spot/add", JSON.createObjectNode().put("spotUid", "A-01")).asLong();
        long a2 = admin.ok("POST", "/admin/spot/add", JSON.createObjectNode()
                .put("spotUid", "A-02").put("robotAssignable", false)).asLong();
        // A second spot with an existing spotUid is refused with PARAMS_ERROR, and so is a spotUid
        // of only whitespace.
        assertEquals(PARAMS_ERROR.getCode(), admin.error("POST", "/admin/spot/add", JSON.createObjectNode().put("spotUid", "A-01")));
        assertEquals(PARAMS_ERROR.getCode(), admin.error("POST", "/admin/spot/add", JSON.createObjectNode().put("spotUid", " ")));

        admin.ok("POST", "/admin/spot/update", JSON.createObjectNode().put("id", a1).put("locationDescription", "Level 2"));
        // A status outside the known set is rejected rather than stored.
        assertEquals(PARAMS_ERROR.getCode(), admin.error("POST", "/admin/spot/update",
                JSON.createObjectNode().put("id", a1).put("status", "FLYING")));
        JsonNode spot = admin.ok("GET", "/admin/spot/get?id=" + a1, null);
        assertEquals("Level 2", spot.get("locationDescription").asText());
        // The status was never set on A-01, so AVAILABLE is the value a new spot starts with.
        assertEquals("AVAILABLE", spot.get("status").asText());
        // An id of 0 is treated as a bad parameter, not as a missing row; compare the NOT_FOUND
        // for a deleted id at the end.
        assertEquals(PARAMS_ERROR.getCode(), admin.error("GET", "/admin/spot/get?id=0", null));

        // With pageSize 1 and spot_uid descending, the one record returned is A-02 from A-01 and
        // A-02, while total still counts both matches and not just the page.
        JsonNode page = admin.ok("POST", "/admin/spot/list/page", JSON.createObjectNode()
                .put("pageSize", 1).put("sortField", "spot_uid").put("sortOrder", "descend"));
        assertEquals(2, page.get("total").asInt());
        assertEquals("A-02", page.get("records").get(0).get("spotUid").asText());
        // Filtering on robotAssignable false matches only A-02.
        assertEquals(1, admin.ok("POST", "/admin/spot/list/page",
                JSON.createObjectNode().put("robotAssignable", false)).get("total").asInt());
        // The status type list starts with AVAILABLE.
        assertEquals("AVAILABLE", admin.ok("GET", "/admin/spot/status/types", null).get(0).asText());

        Client plain = login("plain1", false);
        // The non-admin listing leaves out A-02 because it is not robot-assignable.
        JsonNode available = plain.ok("GET", "/parking-spot/list/available-assignable", null);
        assertEquals(1, available.size(), "A-02 is not robot-assignable");
        assertEquals("A-01", available.get(0).get("spotUid").asText());
        // The refused delete leaves a2 in place, which is why the admin delete below still returns
        // true.
        assertEquals(NO_AUTH_ERROR.getCode(), plain.error("POST", "/admin/spot/delete", JSON.createObjectNode().put("id", a2)));

        assertTrue(admin.ok("POST", "/admin/spot/delete", JSON.createObjectNode().put("id", a2)).asBoolean());
        assertEquals(NOT_FOUND_ERROR.getCode(), admin.error("GET", "/admin/spot/get?id=" + a2, null));
    }

    @Test
    void adminManagesRobots() throws Exception {
        Client admin = login("admin1", true);
        // The add response body is the new robot id. R-2 below is added without a batteryLevel.
        long r1 = admin.ok("POST", "/admin/robot/add", JSON.createObjectNode()
                .put("robotUid", "R-1").put("status", "IDLE").put("batteryLevel", 80)).asLong();
        long r2 = admin.ok("POST", "/admin/robot/add", JSON.createObjectNode()
                .put("robotUid", "R-2").put("status", "MAINTENANCE")).asLong();
        // A duplicate robotUid, a battery level of 101 and an unknown status are each refused with
        // PARAMS_ERROR.
        assertEquals(PARAMS_ERROR.getCode(), admin.error("POST", "/admin/robot/add",
                JSON.createObjectNode().put("robotUid", "R-1").put("status", "IDLE")));
        assertEquals(PARAMS_ERROR.getCode(), admin.error("POST", "/admin/robot/add",
                JSON.createObjectNode().put("robotUid", "R-3").put("status", "IDLE").put("batteryLevel", 101)));
        assertEquals(PARAMS_ERROR.getCode(), admin.error("POST", "/admin/robot/add",
                JSON.createObjectNode().put("robotUid", "R-3").put("status", "SLEEPING")));

        // Switching R-2 from MAINTENANCE to IDLE is what lets both robots match the IDLE filter
        // below.
        admin.ok("POST", "/admin/robot/update", JSON.createObjectNode()
                .put("id", r2).put("status", "IDLE").put("currentLocation", "dock"));
        // Robots are fetched by an id path segment, whereas spots use an id query parameter.
        JsonNode robot = admin.ok("GET", "/admin/robot/get/" + r2, null);
        assertEquals("IDLE", robot.get("status").asText());
        assertEquals("dock", robot.get("currentLocation").asText());

        JsonNode page = admin.ok("POST", "/admin/robot/list/page", JSON.createObjectNode()
                .put("status", "IDLE").put("sortField", "robot_uid").put("sortOrder", "ascend"));
        assertEquals(2, page.get("total").asInt());
        assertEquals("R-1", page.get("records").get(0).get("robotUid").asText());
        // The robotUid filter "-2" matches R-2 but not R-1, so it matches part of the uid and not
        // the whole value.
        assertEquals(1, admin.ok("POST", "/admin/robot/list/page",
                JSON.createObjectNode().put("robotUid", "-2")).get("total").asInt());
        // The robot status type list has exactly six entries.
        assertEquals(6, admin.ok("GET", "/admin/robot/status/types", null).size());

        assertTrue(admin.ok("POST", "/admin/robot/delete", JSON.createObjectNode().put("id", r1)).asBoolean());
        assertEquals(NOT_FOUND_ERROR.getCode(), admin.error("GET", "/admin/robot/get/" + r1, null));
        // A freshly logged-in plain user is refused even read access to a robot.
        assertEquals(NO_AUTH_ERROR.getCode(), login("plain1", false).error("GET", "/admin/robot/get/" + r2, null));
    }
}
