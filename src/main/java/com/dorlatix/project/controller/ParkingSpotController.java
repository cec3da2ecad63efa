/*
 * Returns, without paging and without an AuthCheck annotation, the parking spots that the service
 * reports as available and assignable.
 */
package com.dorlatix.project.controller;

import com.dorlatix.project.common.BaseResponse;
import com.dorlatix.project.common.ResultUtils;
import com.dorlatix.project.model.entity.ParkingSpot;
import com.dorlatix.project.service.ParkingSpotService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 车位接口 (用户端)
 */
@RestController
@RequestMapping("/parking-spot")
@Api(tags = "车位接口 (用户端)")
public class ParkingSpotController {

    private static final Logger log = LoggerFactory.getLogger(ParkingSpotController.class);
    @Resource
    private ParkingSpotService parkingSpotService;
    /**
     * 获取可用且可指派的充电车位列表
     *
     * @return 可用车位列表
     */
    @ApiOperation("获取可用且可指派的充电车位列表")
    @GetMapping("/list/available-assignable")
    public BaseResponse<List<ParkingSpot>> listAvailableAndAssignableSpots() {
        // Which spots qualify is decided entirely by the service; the list is wrapped in a success
        // response unchanged, and an empty list is still a success.
        List<ParkingSpot> spots = parkingSpotService.findAvailableAndAssignableSpots();
        return ResultUtils.success(spots);
    }
}
