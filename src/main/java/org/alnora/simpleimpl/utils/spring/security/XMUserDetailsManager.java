package org.alnora.simpleimpl.utils.spring.security;

import java.util.List;

import org.springframework.security.userdetails.jdbc.JdbcUserDetailsManager;

/**
 * Spring Security's JDBC user and group manager on the standard users, authorities, groups and
 * group_members tables, plus the user queries the kernel's user handler needs.
 */
public class XMUserDetailsManager extends JdbcUserDetailsManager {

    private static final String SET_ENABLED_SQL = "update users set enabled = ? where username = ?";
    private static final String USER_IN_GROUP_SQL = "select count(*) from group_members gm, groups g"
            + " where gm.group_id = g.id and g.group_name = ? and gm.username = ?";
    private static final String FIND_ALL_USERS_SQL = "select username from users";

    /**
     * A disabled user keeps its data but can no longer log in.
     */
    public void setEnabled(String username, boolean enabled) {
        // An unknown username matches no row, and nothing is thrown.
        getJdbcTemplate().update(SET_ENABLED_SQL, new Object[] { Boolean.valueOf(enabled), username });
    }

    public boolean isUserInGroup(String username, String groupName) {
        // Joins each membership to its group by id and matches the group by name. Any count above
        // 0 means the user is a member.
        return getJdbcTemplate().queryForInt(USER_IN_GROUP_SQL, new Object[] { groupName, username }) > 0;
    }

    /**
     * The names of all users, disabled ones included.
     */
    public String[] findAllUsers() {
        // Expects exactly one column per row, here the username.
        List users = getJdbcTemplate().queryForList(FIND_ALL_USERS_SQL, String.class);
        return (String[]) users.toArray(new String[users.size()]);
    }
}
