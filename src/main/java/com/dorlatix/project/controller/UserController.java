/*
 * Exposes user account operations over HTTP under /user: registration, login, logout, reading the
 * current user and their stats, and admin-only listing, adding, updating and deleting of users.
 * Each handler checks its input and then passes the work to UserService, which also resolves the
 * logged-in user from the HttpServletRequest. A successful result is wrapped by
 * ResultUtils.success, and a failure is thrown as a BusinessException carrying an ErrorCode. The
 * four admin handlers repeat one role check before anything else runs.
 */
package com.dorlatix.project.controller;

import com.dorlatix.project.annotation.AuthCheck;
import com.dorlatix.project.common.BaseResponse;
import com.dorlatix.project.common.ErrorCode;
import com.dorlatix.project.common.ResultUtils;
import com.dorlatix.project.exception.BusinessException;
import com.dorlatix.project.model.dto.user.UserAdminAddRequest;
import com.dorlatix.project.model.dto.user.UserAdminUpdateRequest;
import com.dorlatix.project.model.dto.user.UserLoginRequest;
import com.dorlatix.project.model.dto.user.UserRegisterRequest;
import com.dorlatix.project.model.entity.User;
import com.dorlatix.project.model.enums.UserRoleEnum;
import com.dorlatix.project.service.UserService;

import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler here returns a BaseResponse, so clients always get the same envelope whether the
 * payload is an id, a flag, a user or a list.
 */
@RestController
@RequestMapping("/user")
public class UserController {

    /**
     * The single collaborator; the controller holds no state of its own.
     */
    @Resource
    private UserService userService;

    /**
     * 用户注册
     * @param userRegisterRequest 前端传来的注册请求数据
     * @return 注册成功后的用户ID
     */
    @PostMapping("/register")
    public BaseResponse<Long> userRegister(@RequestBody UserRegisterRequest userRegisterRequest) {
        // Rejects a missing body before any getter is called, so a null body gives PARAMS_ERROR
        // rather than a NullPointerException.
        if (userRegisterRequest == null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }
        String username = userRegisterRequest.getUsername();
        String password = userRegisterRequest.getPassword();
        String checkPassword = userRegisterRequest.getCheckPassword();
        // isAnyBlank treats null, "" and whitespace-only as blank, so a password of "   " fails
        // here; whether password and checkPassword match is not compared in this method.
        if (StringUtils.isAnyBlank(username, password, checkPassword)) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "参数不能为空");
        }
        // 调用service层注册，并获取新用户的ID
        long result = userService.userRegister(username, password, checkPassword);
        // The id produced by the service is returned unchanged inside the success envelope.
        return ResultUtils.success(result);
    }

    /**
     * 用户登录
     * @param userLoginRequest 前端传来的登录请求数据
     * @param request HttpServletRequest
     * @return 登录成功后的用户信息
     */
    @PostMapping("/login")
    public BaseResponse<User> userLogin(@RequestBody UserLoginRequest userLoginRequest, HttpServletRequest request) {
        // Same null-body guard as registration, for the same reason.
        if (userLoginRequest == null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }
        String username = userLoginRequest.getUsername();
        String password = userLoginRequest.getPassword();
        // Only presence is checked here; username and password formats are left to the service.
        if (StringUtils.isAnyBlank(username, password)) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "参数不能为空");
        }
        // The request is passed along with the credentials so the service has access to it; the
        // user object it returns is sent back as is.
        User user = userService.userLogin(username, password, request);
        return ResultUtils.success(user);
    }

    /**
     * 用户注销
     * @param request HttpServletRequest
     * @return 是否注销成功
     */
    @PostMapping("/logout")
    public BaseResponse<Boolean> userLogout(HttpServletRequest request) {
        // Guards the request argument before it reaches the service.
        if (request == null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR);
        }
        boolean result = userService.userLogout(request);
        return ResultUtils.success(result);
    }

    /**
     * 获取当前登录用户信息
     * @param request HttpServletRequest
     * @return 当前登录用户信息
     */
    @GetMapping("/current")
    public BaseResponse<User> getCurrentUser(HttpServletRequest request) {
        // There is no login or null check in this handler, so the service's result is returned
        // without a role or null check.
        User currentUser = userService.getCurrentUser(request);
        return ResultUtils.success(currentUser);
    }
    /**
     * 获取当前登录用户的统计信息
     * @param request HttpServletRequest
     * @return 统计信息
     */
    @ApiOperation("获取当前登录用户的统计信息")
    @GetMapping("/stats/mine")
    @AuthCheck // 必须登录才能访问
    public BaseResponse<Map<String, Object>> getMyStats(HttpServletRequest request) {
        // The stats are looked up by the caller's own id, so no other user's figures can be
        // requested through this path.
        User loginUser = userService.getCurrentUser(request);
        Map<String, Object> stats = userService.getUserDashboardStats(loginUser.getId());
        return ResultUtils.success(stats);
    }
    /**
     * 获取所有用户列表 (仅管理员可用)
     * @param request HttpServletRequest
     * @return 所有用户列表
     */
    @GetMapping("/list")
    public BaseResponse<List<User>> listUsers(HttpServletRequest request) {
        User currentUser = userService.getCurrentUser(request);
        // Denies access when no user is resolved or the role string differs from the ADMIN value;
        // calling equals on the enum value means a null role is simply rejected.
        if (currentUser == null || !UserRoleEnum.ADMIN.getValue().equals(currentUser.getRole())) {
            throw new BusinessException(ErrorCode.NO_AUTH_ERROR, "无管理员权限");
        }
        // Returns the whole user list in one response, without paging or filtering.
        List<User> userList = userService.listUsers();
        return ResultUtils.success(userList);
    }

    /**
     * 管理员删除用户
     * @param userId 要删除的用户ID
     * @param request HttpServletRequest
     * @return 是否删除成功
     */
    @DeleteMapping("/delete/{userId}")
    public BaseResponse<Boolean> adminDeleteUser(@PathVariable Long userId, HttpServletRequest request) {
        // 1. 权限校验
        User currentUser = userService.getCurrentUser(request);
        // The role check runs before the id checks, so a non-admin gets NO_AUTH_ERROR even when
        // the id is invalid.
        if (currentUser == null || !UserRoleEnum.ADMIN.getValue().equals(currentUser.getRole())) {
            throw new BusinessException(ErrorCode.NO_AUTH_ERROR, "无管理员权限");
        }
        // 2. ID校验
        if (userId == null || userId <= 0) {
            // Null, zero and negative ids are rejected; for example, /delete/0 and /delete/-5 both
            // fail here.
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "用户ID参数错误");
        }
        // 3. 安全检查：防止管理员删除自己
        if (currentUser.getId().equals(userId)) {
            // Long.equals compares values, so an admin with id 7 asking to delete 7 gets
            // OPERATION_ERROR before the service is reached.
            throw new BusinessException(ErrorCode.OPERATION_ERROR, "不能删除当前登录的管理员账户");
        }
        // 4. 调用服务层方法
        boolean result = userService.adminDeleteUser(userId);
        // The service's boolean outcome is passed back to the client unchanged.
        return ResultUtils.success(result);
    }

    /**
         * 管理员添加用户
         * @param addRequest 包含添加用户所需信息的请求体
         * @param request HttpServletRequest
         * @return 新创建用户的ID
         */
        @PostMapping("/admin/add")
        public BaseResponse<Long> adminAddUser(@RequestBody UserAdminAddRequest addRequest, HttpServletRequest request) {
            // 权限校验
            User currentUser = userService.getCurrentUser(request);
            if (currentUser == null || !UserRoleEnum.ADMIN.getValue().equals(currentUser.getRole())) {
                // Checked before the body, so a non-admin is refused even when the body is empty.
                throw new BusinessException(ErrorCode.NO_AUTH_ERROR, "无管理员权限");
            }
            if (addRequest == null) {
                throw new BusinessException(ErrorCode.PARAMS_ERROR, "请求参数不能为空");
            }
            // Field-level validation of the new user is left entirely to the service.
            long newUserId = userService.adminAddUser(addRequest);
            return ResultUtils.success(newUserId);
        }
        /**
         * 管理员更新用户信息
         * @param updateRequest 包含待更新用户及新信息的请求体
         * @param request HttpServletRequest
         * @return 是否更新成功
         */
        @PutMapping("/admin/update")
        public BaseResponse<Boolean> adminUpdateUser(@RequestBody UserAdminUpdateRequest updateRequest, HttpServletRequest request) {
            // 1. 权限校验
            User currentUser = userService.getCurrentUser(request);
            if (currentUser == null || !UserRoleEnum.ADMIN.getValue().equals(currentUser.getRole())) {
                throw new BusinessException(ErrorCode.NO_AUTH_ERROR, "无管理员权限");
            }
            // 2. ID校验
            if (updateRequest == null || updateRequest.getId() == null || updateRequest.getId() <= 0) {
                // The target user must be named by a positive id; the remaining fields are
                // optional at this layer.
                throw new BusinessException(ErrorCode.PARAMS_ERROR, "请求参数错误，必须提供用户ID");
            }
            // 3. 安全检查：防止管理员将自己降级
            if (currentUser.getId().equals(updateRequest.getId()) && StringUtils.isNotBlank(updateRequest.getRole()) && !UserRoleEnum.ADMIN.getValue().equals(updateRequest.getRole())) {
                // Self-demotion is blocked only when a non-blank role other than admin is sent;
                // for an admin with id 3 updating id 3, role "user" fails while a blank role
                // passes this check.
                throw new BusinessException(ErrorCode.OPERATION_ERROR, "管理员不能将自己的角色修改为非管理员");
            }
            // 4. 调用服务层方法
            boolean result = userService.adminUpdateUser(updateRequest);
            // The service's boolean outcome is passed back to the client unchanged.
            return ResultUtils.success(result);
        }
}
