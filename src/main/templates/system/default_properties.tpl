# Console instance defaults: where the console and its web container are installed.
console_home=%%console_home%%
console_base=%%console_base%%
container_home=%%container_home%%
java_home=%%java_home%%
