/* JAAS login configuration of the console instance %%console_instance%% */
