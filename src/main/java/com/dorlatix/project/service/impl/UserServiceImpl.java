/*
 * Manages user accounts on top of MyBatis-Plus over the User table. Registration and admin
 * creation check username rules, reject taken names, and store passwords through the injected
 * PasswordEncoder. Login verifies the hash and puts a password-stripped copy of the user into the
 * Spring Security context. getCurrentUser reads that principal back, or falls back to a session
 * attribute, and reloads the row so that a later deletion takes effect. Balance changes go through
 * a mapper call that applies a signed delta, and dashboard stats total the current month's paid
 * charging sessions fetched from ChargingSessionService.
 */
package com.dorlatix.project.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dorlatix.project.common.ErrorCode;
import com.dorlatix.project.constant.UserConstant;
import com.dorlatix.project.exception.BusinessException;
import com.dorlatix.project.mapper.UserMapper;
import com.dorlatix.project.model.dto.user.UserAdminAddRequest;
import com.dorlatix.project.model.dto.user.UserAdminUpdateRequest;
import com.dorlatix.project.model.entity.ChargingSession;
import com.dorlatix.project.model.entity.User;
import com.dorlatix.project.model.enums.ChargingSessionStatusEnum;
import com.dorlatix.project.model.enums.UserRoleEnum;
import com.dorlatix.project.service.ChargingSessionService;
import com.dorlatix.project.service.UserService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户服务实现类
 */
@Service
public class UserServiceImpl extends ServiceImpl<UserMapper, User> implements UserService {

    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);

    @Resource
    private UserMapper userMapper;

    /**
     * Encodes passwords in register, admin add and admin update, and verifies them at login with
     * matches; within this class the password column is only ever set from this encoder's output.
     */
    @Resource
    private PasswordEncoder passwordEncoder;
    
    /**
     * Used only by getUserDashboardStats to list the month's paid sessions.
     */
    @Resource
    private ChargingSessionService chargingSessionService;

    // 定义用户名和密码的正则表达式
    private static final String USERNAME_PATTERN = "^[a-zA-Z0-9_]{4,16}$"; // 4-16位字母、数字、下划线
    private static final String PASSWORD_PATTERN = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,}$"; // 至少6位，包含字母和数字

    /**
     * Checks run in a fixed order: blank inputs, then username format, then password length, then
     * confirmation match; the first failure throws. For example, username "ab" fails the 4–16
     * character pattern before the password is looked at.
     */
    @Override
    public long userRegister(String username, String password, String checkPassword) {
        // 1. 校验
        if (StringUtils.isAnyBlank(username, password, checkPassword)) {
            // isAnyBlank treats null, empty and whitespace-only values as blank, so nulls are
            // rejected here before length() or equals() could be called on them.
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "参数不能为空");
        }
        
        // 验证用户名格式
        if (!Pattern.matches(USERNAME_PATTERN, username)) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "用户名不符合规范（4-16位字母、数字、下划线）");
        }
        
        // 验证密码格式
        if (password.length() < 6) {
            // Length counts Java chars, so "abcdef" (6) passes and "abcde" (5) is rejected.
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "密码长度不能小于6位");
        }
        
        // 验证两次密码是否一致
        if (!password.equals(checkPassword)) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "两次输入的密码不一致");
        }
        
        // 2. 检查用户名是否已存在
        synchronized (username.intern()) { // 使用锁防止并发注册相同用户名
            QueryWrapper<User> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("username", username);
            long count = this.count(queryWrapper);
            if (count > 0) {
                throw new BusinessException(ErrorCode.PARAMS_ERROR, "用户名已存在");
            }
            
            // 3. 对密码进行加密
            String encryptPassword = passwordEncoder.encode(password);
            
            // 4. 保存用户到数据库
            User user = new User();
            user.setUsername(username);
            user.setPassword(encryptPassword);
            user.setRole(UserConstant.DEFAULT_ROLE); // 设置默认角色
            user.setBalance(BigDecimal.ZERO); // 初始余额为0
            
            // MyBatis-Plus writes the generated primary key back into the entity on insert, which
            // is what getId() returns below.
            boolean saveResult = this.save(user);
            if (!saveResult) {
                throw new BusinessException(ErrorCode.SYSTEM_ERROR, "注册失败，数据库错误");
            }
            
            return user.getId();
        }
    }

    /**
     * Validates the input, loads the row by username, and compares the raw password against the
     * stored hash. On success it installs an authenticated token whose principal is the safe copy.
     * The safe copy is also kept in the request's session under USER_LOGIN_STATE.
     */
    @Override
    public User userLogin(String username, String password, HttpServletRequest request) {
        // 1. 校验
        if (StringUtils.isAnyBlank(username, password)) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "用户名或密码不能为空");
        }
        
        // 验证用户名格式
        if (!Pattern.matches(USERNAME_PATTERN, username)) {
            // Names that could never have been registered are rejected without a database query.
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "用户名格式错误");
        }
        
        // 2. 根据用户名查询用户
        QueryWrapper<User> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("username", username);
        User user = this.getOne(queryWrapper);
        
        // 3. 如果用户不存在，或密码不匹配
        if (user == null || !passwordEncoder.matches(password, user.getPassword())) {
            // A missing user and a wrong password produce the same message, so the response does
            // not reveal which one failed.
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "用户名或密码错误");
        }
        
        // 4. 用户登录成功，创建安全的用户信息副本（去除密码）
        User safetyUser = getSafetyUser(user);
        
        // 5. 将用户信息存入 Spring Security 的上下文
        // 创建权限列表
        List<SimpleGrantedAuthority> authorities = new ArrayList<>();
        // The role string becomes the authority unchanged, e.g. "user" with no "ROLE_" prefix; a
        // blank role leaves the authority list empty.
        if (StringUtils.isNotBlank(user.getRole())) {
            authorities.add(new SimpleGrantedAuthority(user.getRole()));
        }

        // 创建认证令牌
        Authentication authentication = new UsernamePasswordAuthenticationToken(
                safetyUser, // 使用脱敏后的用户信息作为 principal
                null, // 凭证，这里不需要
                authorities // 用户权限
        );

        // 设置认证信息到安全上下文
        SecurityContextHolder.getContext().setAuthentication(authentication);
        request.getSession().setAttribute(UserConstant.USER_LOGIN_STATE, safetyUser);
        
        // The principal stored above is this same password-free object, so the context never holds
        // the hash.
        return safetyUser; // 返回脱敏后的信息
    }

    /**
     * Resolves the caller in three steps. First a User principal is reloaded by id. Next a Spring
     * UserDetails principal is reloaded by username. Last, the USER_LOGIN_STATE session attribute
     * is tried. Every found user is re-read from the database, and missing or deleted rows throw
     * NOT_LOGIN_ERROR after their stale state is cleared.
     */
    @Override
    public User getCurrentUser(HttpServletRequest request) {
        // 从 Spring Security 上下文中获取认证信息
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        // 已认证且不是匿名用户时，从 principal 中获取用户
        if (authentication != null && authentication.isAuthenticated()
                && !"anonymousUser".equals(authentication.getPrincipal())) {
            // Spring Security's anonymous token reports isAuthenticated() as true with the string
            // principal "anonymousUser", which the condition above excludes so such requests fall
            // through to the session check.
            Object principal = authentication.getPrincipal();
            if (principal instanceof User) {
                // principal 是登录时存入的脱敏 User 对象副本
                User currentUserFromAuth = (User) principal;
                // 再次查询数据库，获取最新的用户信息，以防用户信息在登录后被修改
                User dbUser = this.getById(currentUserFromAuth.getId());
                // isDeleted non-zero means the account was removed after login; the cached
                // principal alone would not show that.
                if (dbUser == null || dbUser.getIsDeleted() != 0) {
                    // 用户不存在或已被删除
                    SecurityContextHolder.clearContext(); // 清除无效的认证上下文
                    // Clearing the context first means later reads in this thread see no
                    // authentication.
                    throw new BusinessException(ErrorCode.NOT_LOGIN_ERROR, "用户状态异常或已失效，请重新登录");
                }
                return getSafetyUser(dbUser); // 返回脱敏后的最新信息
            } else if (principal instanceof org.springframework.security.core.userdetails.User) {
                // 兼容使用 UserDetailsService 加载的用户
                org.springframework.security.core.userdetails.User springUser = (org.springframework.security.core.userdetails.User) principal;
                // A UserDetails principal carries a username but no database id, so the row is
                // found by username instead.
                User currentUser = this.getOne(new QueryWrapper<User>().eq("username", springUser.getUsername()));
                if (currentUser == null || currentUser.getIsDeleted() != 0) {
                    SecurityContextHolder.clearContext();
                    throw new BusinessException(ErrorCode.NOT_LOGIN_ERROR, "用户状态异常或已失效，请重新登录");
                }
                return getSafetyUser(currentUser);
            }
        }

        // 未能通过 Spring Security 获取用户，尝试从 session 获取
        Object userObj = request.getSession().getAttribute(UserConstant.USER_LOGIN_STATE);
        // request.getSession() creates a session if none exists, so this fallback can create one
        // even when the caller is not logged in.
        if (userObj instanceof User) {
            User currentUserFromSession = (User) userObj;
            // 再次查询数据库确保用户信息最新且状态正常
            User dbUser = this.getById(currentUserFromSession.getId());
            if (dbUser != null && dbUser.getIsDeleted() == 0) {
                return getSafetyUser(dbUser); // 返回脱敏后的最新信息
            } else {
                // 用户不存在或已被删除
                request.getSession().removeAttribute(UserConstant.USER_LOGIN_STATE); // 清除无效会话
                // Only the attribute is removed here; the session itself stays alive.
                throw new BusinessException(ErrorCode.NOT_LOGIN_ERROR, "会话已过期或无效，请重新登录");
            }
        }

        // 未通过 Spring Security 认证，session 中也无有效用户信息
        throw new BusinessException(ErrorCode.NOT_LOGIN_ERROR, "用户未登录");
    }

    @Override
    public boolean userLogout(HttpServletRequest request) {
        // 清除 Spring Security 安全上下文
        SecurityContextHolder.clearContext();

        // 清除 HttpSession (如果存在)
        if (request.getSession(false) != null) { // 使用 false 避免在无 session 时创建
            // invalidate() discards every session attribute, including userLoginState used by
            // getCurrentUser's fallback.
            request.getSession(false).invalidate(); // 销毁会话
        }
        
        // Logout reports success whether or not anything was cleared.
        return true;
    }

    /**
     * Returns null for null input. Otherwise it makes a new User and copies properties by matching
     * getters and setters, skipping password so the copy's password stays null.
     */
    @Override
    public User getSafetyUser(User originUser) {
        if (originUser == null) {
            return null;
        }
        User safetyUser = new User();
        BeanUtils.copyProperties(originUser, safetyUser, "password"); // 复制属性，排除密码
        return safetyUser;
    }
    
    @Override
    public List<User> listUsers() {
        QueryWrapper<User> queryWrapper = new QueryWrapper<>();
        
        // Only rows with isDeleted 0 are returned, and the whole matching set is loaded at once
        // with no paging.
        queryWrapper.eq("isDeleted", 0);
                
        List<User> userList = this.list(queryWrapper);
        
        // 脱敏返回
        return userList.stream().map(this::getSafetyUser).collect(Collectors.toList());
    }
    
    /**
     * The id must be positive and the row must exist with isDeleted not equal to 1. removeById
     * then runs. If it reports failure, the row is re-read, and the call throws only when the row
     * still exists and is not marked deleted. In every other case it returns true.
     */
    @Override
    public boolean adminDeleteUser(Long userId) {
        if (userId == null || userId <= 0) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "用户ID参数错误");
        }
        // 检查用户是否存在
        User user = this.getById(userId);
        if (user == null || user.getIsDeleted() == 1) {
            throw new BusinessException(ErrorCode.NOT_FOUND_ERROR, "用户不存在或已被删除");
        }

        // 执行删除 (逻辑删除)
        boolean result = this.removeById(userId);
        if (!result) {
             // 可能删除失败，但目标达成(用户已不可用)，记录日志即可
             log.warn("Attempted to delete user that might already be deleted or does not exist, userId: {}", userId);
             // 再次检查确保删除状态
             User checkUser = this.getById(userId);
             // A row that is now gone (null) or marked 1 counts as deleted, so the call still
             // succeeds.
             if (checkUser != null && checkUser.getIsDeleted() != 1) {
                 // 如果删除后检查发现用户 *没有* 被标记为删除，则抛出系统错误
                 throw new BusinessException(ErrorCode.SYSTEM_ERROR, "删除用户失败，数据库操作异常");
             }
        } else {
             log.info("User with id: {} logically deleted by admin.", userId);
        }
        return true;
    }
    
    /**
     * Follows the same steps as registration, with differences. There is no confirmation password.
     * The role comes from the request and must name a UserRoleEnum constant. An optional starting
     * balance must not be negative.
     */
    @Override
    @Transactional
    public long adminAddUser(UserAdminAddRequest addRequest) {
        String username = addRequest.getUsername();
        String password = addRequest.getPassword();
        String role = addRequest.getRole();
        BigDecimal balance = addRequest.getBalance();

        // 1. 基础校验
        if (StringUtils.isAnyBlank(username, password, role)) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "用户名、密码和角色不能为空");
        }
        if (!Pattern.matches(USERNAME_PATTERN, username)) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "用户名不符合规范（4-16位字母、数字、下划线）");
        }
        if (password.length() < 6) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "密码长度不能小于6位");
        }
        try {
            // Matching is case-insensitive, but the original string is what gets stored below, so
            // "Admin" passes and is saved as "Admin".
            UserRoleEnum.valueOf(role.toUpperCase()); // 校验角色是否有效
        } catch (IllegalArgumentException e) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "无效的用户角色");
        }
        // A null balance is allowed and becomes 0 below; 0 passes, -0.01 is rejected.
        if (balance != null && balance.compareTo(BigDecimal.ZERO) < 0) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "初始余额不能为负数");
        }

        // 2. 检查用户名是否已存在
        synchronized (username.intern()) { // 同步以防并发添加同名用户
            QueryWrapper<User> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("username", username);
            long count = this.count(queryWrapper);
            if (count > 0) {
                throw new BusinessException(ErrorCode.PARAMS_ERROR, "用户名已存在");
            }

            // 3. 加密密码
            String encryptPassword = passwordEncoder.encode(password);

            // 4. 创建用户对象并保存
            User newUser = new User();
            newUser.setUsername(username);
            newUser.setPassword(encryptPassword);
            newUser.setRole(role);
            newUser.setBalance(balance != null ? balance : BigDecimal.ZERO); // 如果未提供余额，则设为0

            boolean saveResult = this.save(newUser);
            if (!saveResult) {
                throw new BusinessException(ErrorCode.SYSTEM_ERROR, "添加用户失败，数据库错误");
            }
            // newUser.getId() is filled by save above, so the log shows the new key.
            log.info("Admin added new user: {}, ID: {}, Role: {}", username, newUser.getId(), role);
            return newUser.getId();
        }
    }
    
    /**
     * Applies a partial update. Each blank or null request field is left unchanged; each valid
     * field is copied onto a fresh User holding only the id. updateById then writes just those
     * non-null columns. Any invalid field throws before anything is written.
     */
    @Override
    @Transactional
    public boolean adminUpdateUser(UserAdminUpdateRequest updateRequest) {
        Long userId = updateRequest.getId();
        if (userId == null || userId <= 0) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "用户ID不能为空");
        }

        // 1. 检查用户是否存在
        User existingUser = this.getById(userId);
        if (existingUser == null || existingUser.getIsDeleted() == 1) {
            throw new BusinessException(ErrorCode.NOT_FOUND_ERROR, "用户不存在或已被删除");
        }

        // Stays false when every optional field was absent or unchanged, in which case no write
        // happens.
        boolean needsUpdate = false;
        User userToUpdate = new User();
        userToUpdate.setId(userId);

        // 2. 校验并更新用户名
        if (StringUtils.isNotBlank(updateRequest.getUsername())) {
            String newUsername = updateRequest.getUsername();
            if (!Pattern.matches(USERNAME_PATTERN, newUsername)) {
                throw new BusinessException(ErrorCode.PARAMS_ERROR, "新用户名不符合规范");
            }
            // 检查新用户名是否与当前用户名不同，并且是否已被其他用户占用
            if (!existingUser.getUsername().equals(newUsername)) {
                // Reached only when the name actually changes; renaming "alice" to "alice" skips
                // this and sets nothing. The ne("id") filter stops the user's own row from
                // counting as a conflict.
                QueryWrapper<User> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("username", newUsername).ne("id", userId);
                if (this.count(queryWrapper) > 0) {
                    throw new BusinessException(ErrorCode.PARAMS_ERROR, "新用户名已被其他用户使用");
                }
                userToUpdate.setUsername(newUsername);
                needsUpdate = true;
            }
        }

        // 3. 校验并更新密码
        if (StringUtils.isNotBlank(updateRequest.getPassword())) {
            String newPassword = updateRequest.getPassword();
            if (newPassword.length() < 6) { 
                throw new BusinessException(ErrorCode.PARAMS_ERROR, "新密码长度不能小于6位");
            }
            // A blank password keeps the existing hash; a new one is stored encoded, never raw.
            userToUpdate.setPassword(passwordEncoder.encode(newPassword));
            needsUpdate = true;
        }

        // 4. 校验并更新角色
        if (StringUtils.isNotBlank(updateRequest.getRole())) {
            String newRole = updateRequest.getRole();
            try {
                UserRoleEnum.valueOf(newRole.toUpperCase()); // 校验角色是否有效
            } catch (IllegalArgumentException e) {
                throw new BusinessException(ErrorCode.PARAMS_ERROR, "无效的新用户角色");
            }
            // Stored with the caller's casing, as in adminAddUser.
            userToUpdate.setRole(newRole);
            needsUpdate = true;
        }

        // 5. 校验并更新余额
        if (updateRequest.getBalance() != null) {
            BigDecimal newBalance = updateRequest.getBalance();
            // Zero is accepted; only values below zero are rejected.
            if (newBalance.compareTo(BigDecimal.ZERO) < 0) { // 校验余额非负
                throw new BusinessException(ErrorCode.PARAMS_ERROR, "余额不能为负数");
            }
            userToUpdate.setBalance(newBalance);
            needsUpdate = true;
        }

        // 如果没有需要更新的字段
        if (!needsUpdate) {
            log.info("No fields to update for user ID: {}", userId);
            // A request carrying only an id ends here and reports success without touching the
            // database.
            return true;
        }

        // 6. 执行更新
        // 使用 updateById 方法，MyBatis-Plus会自动处理非null字段的更新
        boolean updateResult = this.updateById(userToUpdate);
        if (!updateResult) {
            throw new BusinessException(ErrorCode.SYSTEM_ERROR, "更新用户信息失败，数据库操作异常");
        }
        // Logs which fields changed as true/false flags, not their values, so neither the hash nor
        // the new balance appears in the log.
        log.info("User ID: {} updated by admin. Fields updated: username={}, role={}, balance={}, password_changed={}",
                 userId, userToUpdate.getUsername() != null, userToUpdate.getRole() != null, userToUpdate.getBalance() != null, userToUpdate.getPassword() != null);
        return true;
    }

    /**
     * Applies a negative delta through the mapper, e.g. 5.00 is passed as -5.00. A missing user
     * throws, while a zero-row update returns false rather than throwing, so callers must check
     * the result.
     */
    @Override
    @Transactional
    public boolean decreaseBalance(Long userId, BigDecimal amountToDecrease) {
        // Zero or negative amounts throw, so the delta passed on is always strictly negative.
        if (userId == null || amountToDecrease == null || amountToDecrease.compareTo(BigDecimal.ZERO) <= 0) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "用户ID或扣款金额无效");
        }

        // Checking existence first lets a missing user throw, separately from a zero-row update
        // that returns false.
        User user = this.getById(userId);
        if (user == null) {
            log.warn("尝试为不存在的用户ID {} 扣款 {} 失败。", userId, amountToDecrease);
            throw new BusinessException(ErrorCode.NOT_FOUND_ERROR, "用户不存在，无法扣款");
        }

        // 调用 Mapper 的原子操作方法，余额不足时更新行数为0
        int updatedRows = this.baseMapper.updateUserBalance(userId, amountToDecrease.negate());

        if (updatedRows > 0) {
            log.info("用户 {} 余额扣款 {} 成功 (通过原子操作)。", userId, amountToDecrease);
            return true;
        } else {
            // updatedRows 为 0 通常表示用户余额不足，或者用户不存在
            log.warn("用户 {} 余额扣款 {} 失败。原子操作更新行数为0，通常表示余额不足或用户不存在。", userId, amountToDecrease);
            return false;
        }
    }

    /**
     * Mirrors decreaseBalance but passes the amount unchanged as a positive delta; a zero-row
     * result returns false.
     */
    @Override
    @Transactional
    public boolean increaseBalance(Long userId, BigDecimal amountToIncrease) {
        if (userId == null || amountToIncrease == null || amountToIncrease.compareTo(BigDecimal.ZERO) <= 0) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "用户ID或增加金额无效");
        }

        User user = this.getById(userId);
        if (user == null) {
            log.warn("尝试为不存在的用户 {} 增加余额 {} 失败。", userId, amountToIncrease);
            throw new BusinessException(ErrorCode.NOT_FOUND_ERROR, "用户不存在，无法增加余额");
        }
        //原子增加
        int updatedRows = this.baseMapper.updateUserBalance(userId, amountToIncrease);

        if (updatedRows > 0) {
            log.info("用户 {} 余额增加 {} 成功。当前余额: {}", userId, amountToIncrease, user.getBalance().add(amountToIncrease)); // 注意这里的user.getBalance()可能不是最新的，仅供参考
            return true;
        } else {
            log.warn("用户 {} 余额增加 {} 失败，更新数据库记录数为0。", userId, amountToIncrease);
            return false;
        }
    }

    /**
     * Counts the user's PAID charging sessions whose charge_end_time falls in the current calendar
     * month and sums their costs. It returns a map with monthlyCharges (long) and monthlySpending
     * (BigDecimal at scale 2).
     */
    @Override
    public Map<String, Object> getUserDashboardStats(Long userId) {
        if (userId == null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "用户ID不能为空");
        }

        LocalDateTime now = LocalDateTime.now();
        // On 15 March the window runs from 1 March 00:00:00 to 31 March 23:59:59; in a leap-year
        // February the last day is the 29th.
        LocalDateTime firstDayOfMonth = now.with(TemporalAdjusters.firstDayOfMonth()).withHour(0).withMinute(0).withSecond(0);
        LocalDateTime lastDayOfMonth = now.with(TemporalAdjusters.lastDayOfMonth()).withHour(23).withMinute(59).withSecond(59);

        // Conversion uses the server's default time zone, so month boundaries follow the server
        // clock's zone.
        Date startDate = Date.from(firstDayOfMonth.atZone(ZoneId.systemDefault()).toInstant());
        Date endDate = Date.from(lastDayOfMonth.atZone(ZoneId.systemDefault()).toInstant());

        QueryWrapper<ChargingSession> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("user_id", userId);
        // 仅统计已支付的记录
        queryWrapper.eq("status", ChargingSessionStatusEnum.PAID.getValue());
        // 基于 chargeEndTime 进行时间筛选
        queryWrapper.between("charge_end_time", startDate, endDate);

        // between is inclusive at both ends, and all matching sessions are loaded into memory; the
        // count is simply the list size.
        List<ChargingSession> monthlySessions = chargingSessionService.list(queryWrapper);

        long monthlyCharges = monthlySessions.size();
        BigDecimal monthlySpending = BigDecimal.ZERO;
        for (ChargingSession session : monthlySessions) {
            // A session with null cost is still counted but adds nothing. For costs 12.50, null
            // and 7.25, the result is 3 charges and 19.75 spent.
            if (session.getCost() != null) {
                monthlySpending = monthlySpending.add(session.getCost());
            }
        }

        Map<String, Object> stats = new HashMap<>();
        stats.put("monthlyCharges", monthlyCharges);
        // HALF_UP rounding to two places turns 19.755 into 19.76 and 19.754 into 19.75.
        stats.put("monthlySpending", monthlySpending.setScale(2, BigDecimal.ROUND_HALF_UP)); // 保留两位小数

        return stats;
    }
}
