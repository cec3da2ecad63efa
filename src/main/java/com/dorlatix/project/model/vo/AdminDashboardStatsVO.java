/*
 * Counts and revenue totals returned by the admin summary endpoint. In the test, both revenue
 * fields equal the cost of the single paid session, even while another session is still open.
 */
package com.dorlatix.project.model.vo;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * 管理员仪表盘统计数据
 */
@Data
public class AdminDashboardStatsVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long totalUsers;

    private Long totalRobots;

    private Long onlineRobots;

    private Long chargingRobots;

    private Long idleRobots;

    private Long todaySessions;

    private BigDecimal todayRevenue;

    private Long activeSessions;

    private BigDecimal totalRevenue;

    private Long totalParkingSpots;

    private Long availableParkingSpots;
}
