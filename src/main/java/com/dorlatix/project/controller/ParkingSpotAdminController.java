/*
 * Provides admin-only management of parking spots: add, delete, update, read by id, paged search
 * and listing the status values. Add requires a non-blank spot UID and turns a duplicate-key
 * database error into a readable parameter error. Update copies request fields onto a fresh entity
 * and rejects any non-blank status the status enum does not know. The paged search builds a
 * QueryWrapper from optional filters plus a sort column checked against a character pattern. It
 * fills the Page object in place and returns it directly.
 */
package com.dorlatix.project.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.dorlatix.project.annotation.AuthCheck;
import com.dorlatix.project.common.BaseResponse;
import com.dorlatix.project.common.DeleteRequest;
import com.dorlatix.project.common.ErrorCode;
import com.dorlatix.project.common.ResultUtils;
import com.dorlatix.project.constant.CommonConstant;
import com.dorlatix.project.constant.UserConstant;
import com.dorlatix.project.exception.BusinessException;
import com.dorlatix.project.exception.ThrowUtils;
import com.dorlatix.project.model.dto.parking_spot.ParkingSpotAddRequest;
import com.dorlatix.project.model.dto.parking_spot.ParkingSpotQueryRequest;
import com.dorlatix.project.model.dto.parking_spot.ParkingSpotUpdateRequest;
import com.dorlatix.project.model.entity.ParkingSpot;
import com.dorlatix.project.model.enums.ParkingSpotStatusEnum;
import com.dorlatix.project.service.ParkingSpotService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 车位管理接口 (管理员)
 */
@RestController
@RequestMapping("/admin/spot")
@Api(tags = "车位管理接口 (管理员)")
public class ParkingSpotAdminController {

    private static final Logger log = LoggerFactory.getLogger(ParkingSpotAdminController.class);
    @Resource
    private ParkingSpotService parkingSpotService;

    /**
     * 添加车位
     *
     * @param addRequest 添加车位请求
     * @param request    HTTP请求对象
     * @return 新车位的ID
     */
    @ApiOperation("添加车位")
    @PostMapping("/add")
    @AuthCheck(mustRole = UserConstant.ADMIN_ROLE)
    public BaseResponse<Long> addParkingSpot(@RequestBody ParkingSpotAddRequest addRequest,
            HttpServletRequest request) {
        if (addRequest == null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }
        // A UID of only spaces counts as blank and is rejected before the service is called.
        if (StringUtils.isBlank(addRequest.getSpotUid())) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "车位UID不能为空");
        }

        ParkingSpot spot;
        try {
            // A missing robotAssignable defaults to true, so spots are assignable unless the admin
            // says otherwise.
            spot = parkingSpotService.addParkingSpot(
                    addRequest.getSpotUid(),
                    addRequest.getLocationDescription(),
                    addRequest.getRobotAssignable() == null ? true : addRequest.getRobotAssignable());
        } catch (DuplicateKeyException e) {
            // DuplicateKeyException signals that the database refused the insert as a duplicate
            // key; it is logged and rethrown with the offending UID in the message.
            log.warn("添加车位失败，车位UID已存在 (数据库约束冲突): {}", addRequest.getSpotUid(), e);
            // 自定义错误信息可以返回给前端
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "车位UID '" + addRequest.getSpotUid() + "' 已存在。");
        }
        // A null spot, or one without a generated id, is treated as a failed insert, because the
        // endpoint's only output is that id.
        if (spot == null || spot.getId() == null) { // 检查spot ID
            throw new BusinessException(ErrorCode.OPERATION_ERROR, "添加车位失败，未知原因。");
        }
        return ResultUtils.success(spot.getId());
    }

    /**
     * 删除车位
     *
     * @param deleteRequest 删除车位请求
     * @param request       HTTP请求对象
     * @return 是否删除成功
     */
    @ApiOperation("删除车位")
    @PostMapping("/delete")
    @AuthCheck(mustRole = UserConstant.ADMIN_ROLE)
    public BaseResponse<Boolean> deleteParkingSpot(@RequestBody DeleteRequest deleteRequest,
            HttpServletRequest request) {
        // Ids of zero or below are rejected before calling removeById.
        if (deleteRequest == null || deleteRequest.getId() <= 0) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }
        // removeById reports false when no row was removed, and that false is returned inside a
        // success response.
        boolean b = parkingSpotService.removeById(deleteRequest.getId());
        return ResultUtils.success(b);
    }

    /**
     * 更新车位信息
     *
     * @param updateRequest 更新车位请求
     * @param request       HTTP请求对象
     * @return 是否更新成功
     */
    @ApiOperation("更新车位信息")
    @PostMapping("/update")
    @AuthCheck(mustRole = UserConstant.ADMIN_ROLE)
    public BaseResponse<Boolean> updateParkingSpot(@RequestBody ParkingSpotUpdateRequest updateRequest,
            HttpServletRequest request) {
        if (updateRequest == null || updateRequest.getId() == null || updateRequest.getId() <= 0) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }
        ParkingSpot parkingSpot = new ParkingSpot();
        // Matching properties are copied by name onto a new entity, so request fields left null
        // are null on the entity too.
        BeanUtils.copyProperties(updateRequest, parkingSpot);
        // 校验状态值是否合法
        if (StringUtils.isNotBlank(updateRequest.getStatus()) &&
                ParkingSpotStatusEnum.getEnumByValue(updateRequest.getStatus()) == null) {
            // The status is checked only when non-blank; an unknown value such as a misspelled
            // status fails here, before updateById, so it never reaches the database.
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "无效的车位状态值");
        }

        boolean result = parkingSpotService.updateById(parkingSpot);
        // A false result, for example when no row has this id, becomes OPERATION_ERROR instead of
        // success(false).
        ThrowUtils.throwIf(!result, ErrorCode.OPERATION_ERROR);
        return ResultUtils.success(true);
    }

    /**
     * 根据ID获取车位信息
     *
     * @param id      车位ID
     * @param request HTTP请求对象
     * @return 车位实体
     */
    @ApiOperation("根据ID获取车位信息")
    @GetMapping("/get")
    @AuthCheck(mustRole = UserConstant.ADMIN_ROLE)
    public BaseResponse<ParkingSpot> getParkingSpotById(long id, HttpServletRequest request) {
        if (id <= 0) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }
        ParkingSpot parkingSpot = parkingSpotService.getById(id);
        // An unknown id gives NOT_FOUND_ERROR instead of success with null data.
        ThrowUtils.throwIf(parkingSpot == null, ErrorCode.NOT_FOUND_ERROR);
        return ResultUtils.success(parkingSpot);
    }

    /**
     * 分页获取车位列表
     *
     * @param queryRequest 查询请求
     * @param request      HTTP请求对象
     * @return 分页结果
     */
    @ApiOperation("分页获取车位列表")
    @PostMapping("/list/page")
    @AuthCheck(mustRole = UserConstant.ADMIN_ROLE)
    public BaseResponse<Page<ParkingSpot>> listParkingSpotsByPage(@RequestBody ParkingSpotQueryRequest queryRequest,
            HttpServletRequest request) {
        if (queryRequest == null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }

        long current = queryRequest.getCurrent();
        long size = queryRequest.getPageSize();

        Page<ParkingSpot> page = new Page<>(current, size);

        QueryWrapper<ParkingSpot> queryWrapper = new QueryWrapper<>();
        if (StringUtils.isNotBlank(queryRequest.getSpotUid())) {
            // like matches the UID as a substring, so a search for part of a UID finds every spot
            // containing it.
            queryWrapper.like("spot_uid", queryRequest.getSpotUid());
        }
        if (StringUtils.isNotBlank(queryRequest.getStatus())) {
            queryWrapper.eq("status", queryRequest.getStatus());
        }
        if (queryRequest.getRobotAssignable() != null) {
            queryWrapper.eq("robot_assignable", queryRequest.getRobotAssignable());
        }
        // 排序字段直接拼入SQL，只接受由字母、数字和下划线组成的列名
        if (StringUtils.isNotBlank(queryRequest.getSortField())
                && queryRequest.getSortField().matches("^[A-Za-z0-9_]+$")) {
            // Ascending only for "asc" or "ascend", ignoring case; any other sort order, including
            // null, sorts descending.
            boolean isAsc = "asc".equalsIgnoreCase(queryRequest.getSortOrder())
                    || CommonConstant.SORT_ORDER_ASC.equalsIgnoreCase(queryRequest.getSortOrder());
            // Only names passing the pattern above reach here: "create_time" is used as the ORDER
            // BY column, while "name desc" fails the pattern and leaves the results unsorted.
            queryWrapper.orderBy(true, isAsc, queryRequest.getSortField());
        }
        // The service fills this same page object with records and total, so its return value is
        // not needed.
        parkingSpotService.page(page, queryWrapper); // 直接用page对象接收分页结果

        return ResultUtils.success(page);
    }

    @ApiOperation("获取所有车位状态类型")
    @GetMapping("/status/types")
    @AuthCheck(mustRole = UserConstant.ADMIN_ROLE)
    public BaseResponse<List<String>> getParkingSpotStatusTypes() {
        // Status values are returned in the enum's declaration order.
        List<String> statusTypes = Arrays.stream(ParkingSpotStatusEnum.values())
                .map(ParkingSpotStatusEnum::getValue)
                .collect(Collectors.toList());
        return ResultUtils.success(statusTypes);
    }
}
