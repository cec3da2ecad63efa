/*
 * Serves an admin-only page of all charging sessions, with each session's user record attached.
 * The request's paging values and the service-built query wrapper drive a MyBatis-Plus page query.
 * Each entity on that page is turned into a view object. When the session carries a user id, the
 * matching user is looked up and set on the view object. The returned page copies current, size
 * and total from the entity page, and only its records list is replaced.
 */
package com.dorlatix.project.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.dorlatix.project.annotation.AuthCheck;
import com.dorlatix.project.common.BaseResponse;
import com.dorlatix.project.common.ErrorCode;
import com.dorlatix.project.common.ResultUtils;
import com.dorlatix.project.constant.UserConstant;
import com.dorlatix.project.exception.BusinessException;
import com.dorlatix.project.model.dto.charging_session.ChargingSessionQueryRequest;
import com.dorlatix.project.model.entity.ChargingSession;
import com.dorlatix.project.model.entity.User;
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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 充电会话管理接口 (管理员)
 */
@RestController
@RequestMapping("/admin/session")
@Api(tags = "充电会话管理接口 (管理员)")
public class ChargingSessionAdminController {

    private static final Logger log = LoggerFactory.getLogger(ChargingSessionAdminController.class);
    @Resource
    private ChargingSessionService chargingSessionService;

    @Resource
    private UserService userService;

    /**
     * 管理员分页查询所有充电会话列表
     *
     * @param queryRequest 查询请求
     * @param request      HTTP请求对象
     * @return 分页结果
     */
    @ApiOperation("管理员分页获取所有充电会话列表")
    @PostMapping("/list/page")
    @AuthCheck(mustRole = UserConstant.ADMIN_ROLE)
    public BaseResponse<Page<ChargingSessionVO>> listAllChargingSessionsByPage(
            @RequestBody ChargingSessionQueryRequest queryRequest,
            HttpServletRequest request) {
        // A null body is rejected here, before any paging value is read from it.
        if (queryRequest == null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }

        // Paging values go into the Page unchanged, with no size check in this endpoint.
        long current = queryRequest.getCurrent();
        long size = queryRequest.getPageSize();

        Page<ChargingSession> sessionPage = chargingSessionService.page(new Page<>(current, size),
                chargingSessionService.getQueryWrapper(queryRequest));
        // Current, size and total are copied from the queried page, so page counts stay correct
        // while the records are swapped for view objects.
        Page<ChargingSessionVO> sessionVOPage = new Page<>(sessionPage.getCurrent(), sessionPage.getSize(),
                sessionPage.getTotal());

        // 将实体转换为VO，并关联用户信息
        List<ChargingSessionVO> voList = sessionPage.getRecords().stream().map(session -> {
            ChargingSessionVO vo = ChargingSessionVO.objToVo(session);
            if (session.getUserId() != null) {
                // Users are fetched one at a time, so a page of 10 sessions that all have user ids
                // makes 10 getById calls.
                User user = userService.getById(session.getUserId());
                // If the user row is missing, the view object simply keeps no user and the listing
                // still succeeds.
                if (user != null) {
                    vo.setUser(userService.getSafetyUser(user)); // 不返回密码
                }
            }
            return vo;
        }).collect(Collectors.toList());

        sessionVOPage.setRecords(voList);
        return ResultUtils.success(sessionVOPage);
    }
}
