package com.dorlatix.project.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dorlatix.project.model.dto.user.UserAdminAddRequest;
import com.dorlatix.project.model.dto.user.UserAdminUpdateRequest;
import com.dorlatix.project.model.entity.User;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 用户服务
 */
public interface UserService extends IService<User> {

    /**
     * 用户注册
     *
     * @param userAccount   用户账户
     * @param userPassword  用户密码
     * @param checkPassword 校验密码
     * @return 新用户 id
     */
    long userRegister(String userAccount, String userPassword, String checkPassword);

    /**
     * 用户登录
     *
     * @param userAccount  用户账户
     * @param userPassword 用户密码
     * @param request      HTTP请求
     * @return 用户信息
     */
    User userLogin(String userAccount, String userPassword, HttpServletRequest request);

    /**
     * 获取当前登录用户
     *
     * @param request HTTP请求
     * @return 当前用户
     */
    User getCurrentUser(HttpServletRequest request);

    /**
     * 用户注销
     *
     * @param request HTTP请求
     * @return 是否成功
     */
    boolean userLogout(HttpServletRequest request);

    /**
     * 获取脱敏的用户信息
     *
     * @param originUser 原始用户信息
     * @return 脱敏后的用户信息
     */
    User getSafetyUser(User originUser);

    /**
     * 减少用户余额
     *
     * @param userId 用户ID
     * @param amount 扣款金额
     * @return 是否成功
     */
    boolean decreaseBalance(Long userId, BigDecimal amount);

    /**
     * 增加用户余额（充值/退款）
     *
     * @param userId 用户ID
     * @param amount 充值/退款金额
     * @return 是否成功
     */
    boolean increaseBalance(Long userId, BigDecimal amount);

    /**
     * 获取所有用户列表 (管理员功能)
     * @return 用户列表
     */
    List<User> listUsers();

    /**
     * 管理员删除用户
     * @param userId 用户ID
     * @return 是否成功
     */
    boolean adminDeleteUser(Long userId);

    /**
     * 管理员新增用户
     * @param addRequest 新增用户请求
     * @return 新用户ID
     */
    long adminAddUser(UserAdminAddRequest addRequest);

    /**
     * 管理员更新用户
     * @param updateRequest 更新用户请求
     * @return 是否成功
     */
    boolean adminUpdateUser(UserAdminUpdateRequest updateRequest);

    /**
     * 获取用户充电数据统计
     * @param userId 用户ID
     * @return 统计数据
     */
    Map<String, Object> getUserDashboardStats(Long userId);

}
