/*
 * Provides a signed-in user's own charging session operations: request a session, list sessions by
 * page, read the active session, read one session, cancel, stop and pay. Every endpoint resolves
 * the caller with userService.getCurrentUser and passes that user or id to ChargingSessionService.
 * The session id never comes alone from the client. Listing overwrites the query's userId with the
 * caller's id and caps the page size. Single reads compare the session owner here. Cancel, stop
 * and pay share the PaymentRequest body and read only its session id.
 */
package com.dorlatix.project.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.dorlatix.project.annotation.AuthCheck;
import com.dorlatix.project.common.BaseResponse;
import com.dorlatix.project.common.ErrorCode;
import com.dorlatix.project.common.ResultUtils;
import com.dorlatix.project.exception.BusinessException;
import com.dorlatix.project.exception.ThrowUtils;
import com.dorlatix.project.model.dto.charging_session.ChargingRequest;
import com.dorlatix.project.model.dto.charging_session.ChargingSessionQueryRequest;
import com.dorlatix.project.model.dto.charging_session.PaymentRequest;
import com.dorlatix.project.model.entity.ChargingSession;
import com.dorlatix.project.model.entity.User;
import com.dorlatix.project.model.enums.ChargingSessionStatusEnum;
import com.dorlatix.project.model.vo.ChargingSessionVO;
import com.dorlatix.project.service.ChargingSessionService;
import com.dorlatix.project.service.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 充电会话接口 (用户端)
 */
@RestController
@RequestMapping("/session")
@Api(tags = "充电会话接口 (用户)")
public class ChargingSessionController {

    private static final Logger log = LoggerFactory.getLogger(ChargingSessionController.class);
    @Resource
    private ChargingSessionService chargingSessionService;

    @Resource
    private UserService userService;

    /**
     * 用户请求充电
     *
     * @param chargingRequest 充电请求参数
     * @param request         HTTP请求对象
     * @return 创建的充电会话ID
     */
    @ApiOperation("用户请求充电")
    @PostMapping("/request")
    @AuthCheck()
    public BaseResponse<Long> requestCharging(@RequestBody ChargingRequest chargingRequest,
            HttpServletRequest request) {
        // Only the spot id is checked here; any other field of ChargingRequest is left for the
        // service to validate.
        if (chargingRequest == null || chargingRequest.getSpotId() == null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "请求参数错误，必须指定车位ID");
        }
        // The caller comes from the HTTP request, not from the body, so the session is created for
        // whoever is signed in.
        User loginUser = userService.getCurrentUser(request);
        ChargingSession session = chargingSessionService.requestCharging(loginUser, chargingRequest);
        // Only the new session's id is returned, so the client must fetch details through the
        // other endpoints.
        return ResultUtils.success(session.getId());
    }

    /**
     * 用户分页获取自己的充电会话列表
     *
     * @param queryRequest 查询请求
     * @param request      HTTP请求对象
     * @return 分页结果
     */
    @ApiOperation("用户获取自己的充电会话列表 (分页)")
    @PostMapping("/my/list/page")
    @AuthCheck()
    public BaseResponse<Page<ChargingSessionVO>> listMyChargingSessionsByPage(
            @RequestBody ChargingSessionQueryRequest queryRequest,
            HttpServletRequest request) {
        if (queryRequest == null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }
        User loginUser = userService.getCurrentUser(request);
        // Any userId sent in the body is replaced before the query wrapper is built, so the
        // listing can only ever return the caller's own sessions.
        queryRequest.setUserId(loginUser.getId()); // 确保只查询当前用户的会话

        long current = queryRequest.getCurrent();
        long size = queryRequest.getPageSize();
        // A size of 20 passes and 21 fails with PARAMS_ERROR; the limit guards the page query
        // below.
        ThrowUtils.throwIf(size > 20, ErrorCode.PARAMS_ERROR); // 控制分页大小

        Page<ChargingSession> sessionPage = chargingSessionService.page(new Page<>(current, size),
                chargingSessionService.getQueryWrapper(queryRequest));

        Page<ChargingSessionVO> sessionVOPage = new Page<>(sessionPage.getCurrent(), sessionPage.getSize(),
                sessionPage.getTotal());
        // No user is attached here, unlike the admin listing, because every record belongs to the
        // caller.
        List<ChargingSessionVO> voList = sessionPage.getRecords().stream()
                .map(ChargingSessionVO::objToVo)
                .collect(Collectors.toList());
        sessionVOPage.setRecords(voList);
        return ResultUtils.success(sessionVOPage);
    }

    /**
     * 用户获取当前激活的充电会话
     *
     * @param request HTTP请求对象
     * @return 当前激活的充电会话，如果没有则返回null
     */
    @ApiOperation("用户获取当前激活的充电会话")
    @GetMapping("/my/active")
    @AuthCheck()
    public BaseResponse<ChargingSessionVO> getMyActiveChargingSession(HttpServletRequest request) {
        User loginUser = userService.getCurrentUser(request);
        ChargingSession activeSession = chargingSessionService.getActiveSessionByUserId(loginUser.getId());
        // Having no active session is not an error; the client gets success with null data and
        // must treat null as "none".
        if (activeSession == null) {
            return ResultUtils.success(null);
        }
        return ResultUtils.success(ChargingSessionVO.objToVo(activeSession));
    }

    /**
     * 用户获取单个充电会话详情
     *
     * @param id      充电会话ID
     * @param request HTTP请求对象
     * @return 充电会话详情
     */
    @ApiOperation("用户获取单个充电会话详情")
    @GetMapping("/get")
    @AuthCheck()
    public BaseResponse<ChargingSessionVO> getChargingSessionById(long id, HttpServletRequest request) {
        // Ids of zero or below fail before the current user is resolved or the database is
        // queried.
        if (id <= 0) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }
        User loginUser = userService.getCurrentUser(request);
        ChargingSession session = chargingSessionService.getById(id);
        // A missing session gives NOT_FOUND_ERROR, which is checked before ownership because the
        // owner id is read from the found row.
        if (session == null) {
            throw new BusinessException(ErrorCode.NOT_FOUND_ERROR);
        }
        // 校验是否有权限查看（是自己的会话）
        if (!session.getUserId().equals(loginUser.getId())) {
            // The session exists but has another owner, so the caller gets NO_AUTH_ERROR instead
            // of the data.
            throw new BusinessException(ErrorCode.NO_AUTH_ERROR);
        }
        return ResultUtils.success(ChargingSessionVO.objToVo(session));
    }

    /**
     * 用户取消自己的充电会话
     *
     * @param cancelRequest 包含会话ID的请求
     * @param request       HTTP请求对象
     * @return 是否取消成功
     */
    @ApiOperation("用户取消充电会话")
    @PostMapping("/cancel")
    @AuthCheck()
    public BaseResponse<Boolean> cancelChargingSession(@RequestBody PaymentRequest cancelRequest,
            HttpServletRequest request) {
        // The body, its session id and a positive value are all required; for example a session id
        // of 0 fails here.
        if (cancelRequest == null || cancelRequest.getSessionId() == null || cancelRequest.getSessionId() <= 0) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }
        User loginUser = userService.getCurrentUser(request);
        // A fixed reason text and the CANCELLED_BY_USER status are passed along with the caller's
        // id, so the service knows the cancellation came from the user and from whom.
        boolean result = chargingSessionService.cancelChargingSession(
                cancelRequest.getSessionId(),
                loginUser.getId(),
                "用户主动取消",
                ChargingSessionStatusEnum.CANCELLED_BY_USER);
        return ResultUtils.success(result);
    }

    /**
     * 用户请求停止当前充电
     *
     * @param stopRequest 包含会话ID的请求
     * @param request     HTTP请求对象
     * @return 是否停止成功
     */
    @ApiOperation("用户请求停止当前充电")
    @PostMapping("/stop")
    @AuthCheck()
    public BaseResponse<Boolean> stopCharging(@RequestBody PaymentRequest stopRequest,
            HttpServletRequest request) {
        if (stopRequest == null || stopRequest.getSessionId() == null || stopRequest.getSessionId() <= 0) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }
        User loginUser = userService.getCurrentUser(request);
        // The caller's id is passed with the session id, and the service's boolean result is
        // returned as is.
        boolean result = chargingSessionService.stopChargingByUser(stopRequest.getSessionId(), loginUser.getId());
        return ResultUtils.success(result);
    }

    /**
     * 用户支付充电费用
     *
     * @param paymentRequest 支付请求
     * @param request        HTTP请求对象
     * @return 是否支付成功
     */
    @ApiOperation("用户支付充电费用")
    @PostMapping("/pay")
    @AuthCheck()
    public BaseResponse<Boolean> payChargingSession(@RequestBody PaymentRequest paymentRequest,
            HttpServletRequest request) {
        if (paymentRequest == null || paymentRequest.getSessionId() == null || paymentRequest.getSessionId() <= 0) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }
        User loginUser = userService.getCurrentUser(request);
        // The payment itself happens in the service; this endpoint only validates the id and
        // forwards the caller's id.
        boolean result = chargingSessionService.processPayment(paymentRequest.getSessionId(), loginUser.getId());
        return ResultUtils.success(result);
    }
}
