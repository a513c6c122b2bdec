#!/usr/bin/env bash
# Stand-in for the deployment's Kafka broker: runs the real broker from Maven Central
# (org.apache.kafka:kafka_2.13, see pom.xml here) as one KRaft node on localhost:9092.
# Usage: bash stubs/kafka/kafka.sh start|stop   (data and log under stubs/kafka/target)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work="$here/target"
pidfile="$work/kafka.pid"
mkdir -p "$work"

case "${1:-start}" in
start)
	if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then echo "kafka already running"; exit 0; fi
	mvn -q -B -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$work/classpath.txt"
	cp="$(cat "$work/classpath.txt")"
	cat > "$work/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
advertised.listeners=PLAINTEXT://localhost:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$work/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
num.partitions=1
PROPS
	printf 'log4j.rootLogger=INFO, stdout\nlog4j.appender.stdout=org.apache.log4j.ConsoleAppender\nlog4j.appender.stdout.layout=org.apache.log4j.PatternLayout\nlog4j.appender.stdout.layout.ConversionPattern=[%%d] %%p %%m (%%c)%%n\n' > "$work/log4j.properties"
	if [ ! -f "$work/data/meta.properties" ]; then
		java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" -c "$work/server.properties"
	fi
	nohup java -Xmx512m -Dlog4j.configuration="file:$work/log4j.properties" -cp "$cp" kafka.Kafka "$work/server.properties" > "$work/kafka.log" 2>&1 &
	echo $! > "$pidfile"
	for _ in $(seq 60); do
		if grep -q "Kafka Server started" "$work/kafka.log"; then echo "kafka started on localhost:9092 (log: $work/kafka.log)"; exit 0; fi
		kill -0 "$(cat "$pidfile")" 2>/dev/null || break
		sleep 1
	done
	echo "kafka did not start; see $work/kafka.log"; exit 1
	;;
stop)
	if [ -f "$pidfile" ]; then kill "$(cat "$pidfile")" 2>/dev/null || true; rm -f "$pidfile"; fi
	echo "kafka stopped"
	;;
*)
	echo "usage: $0 start|stop"; exit 2
	;;
esac
