/*
 * Admin endpoints under /admin/robot to add, delete, update, fetch, page through and list status
 * types of charging robots; each one requires the admin role through AuthCheck. Request bodies are
 * checked first, and bad input is rejected with BusinessException and PARAMS_ERROR. Storage work
 * goes to ChargingRobotService, and results are wrapped with ResultUtils.success.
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
import com.dorlatix.project.model.dto.charging_robot.ChargingRobotAddRequest;
import com.dorlatix.project.model.dto.charging_robot.ChargingRobotQueryRequest;
import com.dorlatix.project.model.dto.charging_robot.ChargingRobotUpdateRequest;
import com.dorlatix.project.model.entity.ChargingRobot;
import com.dorlatix.project.model.enums.RobotStatusEnum;
import com.dorlatix.project.service.ChargingRobotService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 充电机器人管理接口 (Admin)
 */
@Slf4j
@RestController
@RequestMapping("/admin/robot")
@Api(tags = "充电机器人管理接口 (管理员)")
public class ChargingRobotAdminController {

    /**
     * One service handles both the custom UID lookup and the generic save, remove, update, get and
     * page calls used below.
     */
    @Resource
    private ChargingRobotService chargingRobotService;

    /**
     * 添加新充电机器人 (Add a new charging robot)
     *
     * @param addRequest 包含机器人信息的请求体
     * @param request    当前请求
     * @return 新创建机器人的ID
     */
    @ApiOperation(value = "添加充电机器人")
    @PostMapping("/add")
    @AuthCheck(mustRole = UserConstant.ADMIN_ROLE)
    public BaseResponse<Long> addChargingRobot(@RequestBody ChargingRobotAddRequest addRequest, HttpServletRequest request) {
        // A null body is rejected before any field is read, so the checks below can call getters
        // without null guards on the request itself.
        if (addRequest == null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }

        // Validate required fields
        if (StringUtils.isBlank(addRequest.getRobotUid())) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "机器人UID不能为空");
        }
        // Status is required and must map to a RobotStatusEnum value through getEnumByValue; a
        // string the enum does not define gives null and is rejected.
        if (addRequest.getStatus() == null || RobotStatusEnum.getEnumByValue(addRequest.getStatus()) == null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "无效的机器人状态");
        }
        // Battery level is optional, but when given it must lie from 0 to 100 inclusive: 0 and 100
        // pass, while -1 and 101 fail.
        if (addRequest.getBatteryLevel() != null && (addRequest.getBatteryLevel() < 0 || addRequest.getBatteryLevel() > 100)) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "电池电量必须在0到100之间");
        }

        // Check if robot UID already exists
        ChargingRobot existingRobot = chargingRobotService.findByRobotUid(addRequest.getRobotUid());
        // The UID must not already exist; the lookup runs before the insert, so a duplicate UID
        // never reaches save.
        if (existingRobot != null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "机器人UID '" + addRequest.getRobotUid() + "' 已存在");
        }

        // Only UID, status, battery level and location are copied from the request; no other
        // entity fields are set here.
        ChargingRobot chargingRobot = new ChargingRobot();
        chargingRobot.setRobotUid(addRequest.getRobotUid());
        chargingRobot.setStatus(addRequest.getStatus());
        if (addRequest.getBatteryLevel() != null) {
            chargingRobot.setBatteryLevel(addRequest.getBatteryLevel());
        }
        // A blank location is treated the same as an absent one and is not written.
        if (StringUtils.isNotBlank(addRequest.getCurrentLocation())) {
            chargingRobot.setCurrentLocation(addRequest.getCurrentLocation());
        }

        boolean saveResult = chargingRobotService.save(chargingRobot);
        // Both the save flag and the id written back onto the entity are checked, because the new
        // id is what the endpoint returns.
        if (!saveResult || chargingRobot.getId() == null) {
            throw new BusinessException(ErrorCode.OPERATION_ERROR, "添加机器人失败");
        }
        return ResultUtils.success(chargingRobot.getId());
    }

    /**
     * 根据ID删除充电机器人 (Delete a charging robot by ID)
     *
     * @param deleteRequest 包含要删除机器人ID的请求体
     * @param request       当前请求
     * @return 删除操作是否成功
     */
    @ApiOperation(value = "删除充电机器人")
    @PostMapping("/delete")
    @AuthCheck(mustRole = UserConstant.ADMIN_ROLE)
    public BaseResponse<Boolean> deleteChargingRobot(@RequestBody DeleteRequest deleteRequest, HttpServletRequest request) {
        // Ids of zero or below are rejected before any delete is tried.
        if (deleteRequest == null || deleteRequest.getId() <= 0) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }
        // The removeById result is returned as the payload, so a false result still arrives as a
        // success response carrying false.
        boolean b = chargingRobotService.removeById(deleteRequest.getId());
        return ResultUtils.success(b);
    }

    /**
     * 更新充电机器人信息 (Update a charging robot's information)
     *
     * @param updateRequest 包含更新信息的请求体
     * @param request       当前请求
     * @return 更新操作是否成功
     */
    @ApiOperation(value = "更新充电机器人信息")
    @PostMapping("/update")
    @AuthCheck(mustRole = UserConstant.ADMIN_ROLE)
    public BaseResponse<Boolean> updateChargingRobot(@RequestBody ChargingRobotUpdateRequest updateRequest, HttpServletRequest request) {
        // The id is required and must be positive, since it selects the row that updateById
        // changes.
        if (updateRequest == null || updateRequest.getId() == null || updateRequest.getId() <= 0) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }
        ChargingRobot chargingRobot = new ChargingRobot();
        // copyProperties copies same-named properties onto a fresh entity, so fields missing from
        // the request stay null on it.
        BeanUtils.copyProperties(updateRequest, chargingRobot);

        // Validate status if provided
        if (StringUtils.isNotBlank(updateRequest.getStatus()) && RobotStatusEnum.getEnumByValue(updateRequest.getStatus()) == null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "无效的机器人状态值");
        }
        // Validate battery level if provided
        if (updateRequest.getBatteryLevel() != null && (updateRequest.getBatteryLevel() < 0 || updateRequest.getBatteryLevel() > 100)) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "无效的电池电量值");
        }

        boolean result = chargingRobotService.updateById(chargingRobot);
        // A false update result, for example when no row was changed, becomes OPERATION_ERROR
        // instead of a false payload.
        ThrowUtils.throwIf(!result, ErrorCode.OPERATION_ERROR);
        return ResultUtils.success(true);
    }

    /**
     * 根据ID获取指定充电机器人信息 (Get specific charging robot info by ID)
     *
     * @param id       要获取的机器人ID
     * @param request  当前请求
     * @return 对应ID的机器人实体。
     */
    @ApiOperation(value = "根据ID获取充电机器人信息")
    @GetMapping("/get/{id}")
    @AuthCheck(mustRole = UserConstant.ADMIN_ROLE)
    public BaseResponse<ChargingRobot> getChargingRobotById(@PathVariable long id, HttpServletRequest request) {
        if (id <= 0) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }
        ChargingRobot chargingRobot = chargingRobotService.getById(id);
        // A missing robot yields NOT_FOUND_ERROR instead of a null payload.
        ThrowUtils.throwIf(chargingRobot == null, ErrorCode.NOT_FOUND_ERROR);

        return ResultUtils.success(chargingRobot);
    }

    /**
     * 根据查询条件分页获取充电机器人列表 (Get paginated list of charging robots by query criteria)
     *
     * @param queryRequest 包含分页参数和查询条件的请求体
     * @param request      当前请求
     * @return 分页后的机器人实体列表
     */
    @ApiOperation(value = "分页获取充电机器人列表")
    @PostMapping("/list/page")
    @AuthCheck(mustRole = UserConstant.ADMIN_ROLE)
    public BaseResponse<Page<ChargingRobot>> listChargingRobotsByPage(@RequestBody ChargingRobotQueryRequest queryRequest, HttpServletRequest request) {
        if (queryRequest == null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }
        // The page number and page size go to Page exactly as the request gives them.
        long current = queryRequest.getCurrent();
        long size = queryRequest.getPageSize();

        Page<ChargingRobot> page = new Page<>(current, size);
        QueryWrapper<ChargingRobot> queryWrapper = new QueryWrapper<>();
        // UID filtering uses LIKE, a substring match, while status uses exact equality. Blank
        // filters are skipped, so a request without filters lists every robot.
        if (StringUtils.isNotBlank(queryRequest.getRobotUid())) {
            queryWrapper.like("robot_uid", queryRequest.getRobotUid());
        }
        if (StringUtils.isNotBlank(queryRequest.getStatus())) {
            queryWrapper.eq("status", queryRequest.getStatus());
        }

        // 排序字段直接拼入 SQL，只接受由字母、数字和下划线组成的列名
        if (StringUtils.isNotBlank(queryRequest.getSortField())
                && queryRequest.getSortField().matches("^[A-Za-z0-9_]+$")) {
            // The sort is ascending only when sortOrder equals "ascend" exactly; any other value,
            // including null, sorts descending. With no sort field, or one that fails the pattern,
            // no ORDER BY is added.
            queryWrapper.orderBy(true, CommonConstant.SORT_ORDER_ASC.equals(queryRequest.getSortOrder()),
                    queryRequest.getSortField());
        }

        // page() fills the given Page object with the records and total, which is why that same
        // object is returned.
        chargingRobotService.page(page, queryWrapper);
        return ResultUtils.success(page);
    }

    /**
     * 获取所有可能的机器人状态类型 (Get all possible robot status types)
     * (从枚举定义中获取)
     * (This API returns enum-defined statuses)
     *
     * @return 机器人状态枚举值列表
     */
    @ApiOperation(value = "获取所有机器人状态类型")
    @GetMapping("/status/types")
    @AuthCheck(mustRole = UserConstant.ADMIN_ROLE)
    public BaseResponse<List<String>> getRobotStatusTypes() {
        // Values come from RobotStatusEnum.values(), so the list follows the enum's declaration
        // order and contains each defined status once.
        List<String> statusTypes = Arrays.stream(RobotStatusEnum.values())
                .map(RobotStatusEnum::getValue)
                .collect(Collectors.toList());
        return ResultUtils.success(statusTypes);
    }
}
