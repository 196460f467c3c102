#!/usr/bin/env bash
# 启动中心服务器（redis 模式）所需的服务，已在运行的跳过：
# Redis 127.0.0.1:6379，ZooKeeper 注册中心 127.0.0.1:2181，基础数据替身（stubs/）127.0.0.1:20880。
# 先执行 mvn package；日志在 target/run/。
set -e
cd "$(dirname "$0")/.."
mkdir -p target/run
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() {
    for _ in $(seq 1 60); do eval "$1" && return 0; sleep 1; done
    echo "timed out: $1, see target/run/" >&2
    return 1
}
up 6379 || redis-server --port 6379 --bind 127.0.0.1 --save '' --daemonize yes --logfile "$PWD/target/run/redis.log"
up 2181 || nohup java -cp 'target/lib/*' org.apache.zookeeper.server.ZooKeeperServerMain 2181 target/run/zookeeper \
    > target/run/zookeeper.log 2>&1 &
wait_for "up 2181"
wait_for "up 6379"
if ! up 20880; then
    nohup java --add-opens java.base/java.lang=ALL-UNNAMED -cp 'target/classes:target/lib/*' \
        net.zdsoft.basedata.remote.BasedataServer stubs/basedata.json > target/run/basedata.log 2>&1 &
    wait_for "grep -qs 'basedata services exported' target/run/basedata.log"
fi
