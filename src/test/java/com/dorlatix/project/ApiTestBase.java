package com.dorlatix.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Runs the whole program on a random port against MariaDB and mosquitto, and talks to it over
 * HTTP the way a client does: one cookie jar per user. Every test starts from empty tables.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class ApiTestBase {

    protected static final ObjectMapper JSON = new ObjectMapper();

    @LocalServerPort
    protected int port;

    @Autowired
    protected JdbcTemplate jdbc;

    @BeforeEach
    void emptyTables() {
        for (String table : new String[] {"user", "parking_spot", "charging_robot", "charging_session", "robot_task"}) {
            jdbc.update("DELETE FROM " + table);
        }
    }

    /** A client with its own session cookie. */
    protected class Client {
        private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        public JsonNode call(String method, String path, Object body) throws Exception {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api" + path))
                    .header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
            HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode(), response.body());
            return JSON.readTree(response.body());
        }

        /** Calls and returns data, failing unless the response code is 0. */
        public JsonNode ok(String method, String path, Object body) throws Exception {
            JsonNode response = call(method, path, body);
            assertEquals(0, response.get("code").asInt(), response.toString());
            return response.get("data");
        }

        /** Calls and returns the response's error code. */
        public int error(String method, String path, Object body) throws Exception {
            return call(method, path, body).get("code").asInt();
        }
    }

    /** Registers and logs in a user; an admin is made by the SQL update the README gives. */
    protected Client login(String username, boolean admin) throws Exception {
        Client client = new Client();
        client.ok("POST", "/user/register", JSON.createObjectNode()
                .put("username", username).put("password", "secret1").put("checkPassword", "secret1"));
        if (admin) {
            jdbc.update("UPDATE user SET role = 'admin' WHERE username = ?", username);
        }
        client.ok("POST", "/user/login", JSON.createObjectNode().put("username", username).put("password", "secret1"));
        return client;
    }
}
