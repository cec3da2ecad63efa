/*
 * Serves one admin-only GET /admin/stats/summary endpoint. It gathers counts from the user, robot,
 * session and parking spot services, plus total revenue, and returns them in one dashboard VO
 * wrapped in the common success response.
 */
package com.dorlatix.project.controller;

import com.dorlatix.project.annotation.AuthCheck;
import com.dorlatix.project.common.BaseResponse;
import com.dorlatix.project.common.ResultUtils;
import com.dorlatix.project.constant.UserConstant;
import com.dorlatix.project.model.vo.AdminDashboardStatsVO;
import com.dorlatix.project.service.ChargingRobotService;
import com.dorlatix.project.service.ChargingSessionService;
import com.dorlatix.project.service.ParkingSpotService;
import com.dorlatix.project.service.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.math.BigDecimal;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 管理员统计数据接口
 * (Admin Statistics API)
 */
@Slf4j
@RestController
@RequestMapping("/admin/stats")
@Api(tags = "管理员统计数据接口")
public class AdminStatsController {
    @Resource
    private UserService userService;

    @Resource
    private ChargingRobotService chargingRobotService;

    @Resource
    private ChargingSessionService chargingSessionService;

    @Resource
    private ParkingSpotService parkingSpotService;

    /**
     * 获取管理员仪表盘统计数据
     * (Get Admin Dashboard Statistics)
     *
     * @return 包含各项统计数据的视图对象 (VO containing various statistics)
     */
    @ApiOperation(value = "获取管理员仪表盘统计数据")
    @GetMapping("/summary")
    @AuthCheck(mustRole = UserConstant.ADMIN_ROLE) // 仅限管理员访问
    public BaseResponse<AdminDashboardStatsVO> getAdminDashboardStats() {
        // Each figure comes from a separate service call, so the numbers are not one snapshot. For
        // example, a robot changing state between the online and idle queries can make the robot
        // counts disagree slightly.
        long totalUsers = userService.count();
        long totalRobots = chargingRobotService.count();
        long onlineRobots = chargingRobotService.countOnlineRobots();
        long chargingRobots = chargingRobotService.countChargingRobots();
        long idleRobots = chargingRobotService.countIdleRobots();
        long todaySessions = chargingSessionService.countTodaySessions();
        BigDecimal todayRevenue = chargingSessionService.sumTodayRevenue();
        long activeSessions = chargingSessionService.countActiveSessions();
        // Revenue is kept as BigDecimal so money values keep exact decimal precision and are
        // passed through as the service returns them.
        BigDecimal totalRevenue = chargingSessionService.getTotalRevenue();
        long totalParkingSpots = parkingSpotService.count();
        long availableParkingSpots = parkingSpotService.countAvailableSpots();

        // 组装 VO
        AdminDashboardStatsVO statsVO = new AdminDashboardStatsVO();
        // Each VO field is set from exactly one of the values read above, with no further
        // arithmetic or derived totals.
        statsVO.setTotalUsers(totalUsers);
        statsVO.setTotalRobots(totalRobots);
        statsVO.setOnlineRobots(onlineRobots);
        statsVO.setChargingRobots(chargingRobots);
        statsVO.setIdleRobots(idleRobots);
        statsVO.setTodaySessions(todaySessions);
        statsVO.setTodayRevenue(todayRevenue);
        statsVO.setActiveSessions(activeSessions);
        statsVO.setTotalRevenue(totalRevenue);
        statsVO.setTotalParkingSpots(totalParkingSpots);
        statsVO.setAvailableParkingSpots(availableParkingSpots);

        // ResultUtils.success wraps the VO in the common BaseResponse envelope used by every
        // endpoint in this controller.
        return ResultUtils.success(statsVO);
    }
}
