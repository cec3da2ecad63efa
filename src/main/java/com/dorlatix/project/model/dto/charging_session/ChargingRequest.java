/*
 * Carries the parking spot a user picked and how many minutes they expect to stay, as a
 * serializable request body.
 */
package com.dorlatix.project.model.dto.charging_session;

import lombok.Data;

import java.io.Serializable;

@Data
public class ChargingRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 用户选择的车位 ID。
     */
    private Long spotId;

    /**
     * 用户预计停车充电的时长（分钟）。
     */
    private Integer expectedDurationMinutes;
}
