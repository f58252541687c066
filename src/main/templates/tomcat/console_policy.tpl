// Security policy of the console instance %%console_instance%%
grant codeBase "file:%%container_home%%/-" {
    permission java.security.AllPermission;
};
grant codeBase "file:%%console_home%%/-" {
    permission java.security.AllPermission;
};
