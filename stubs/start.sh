#!/usr/bin/env bash
# Starts the stub server (stubs/server) in the foreground; the port is the setting stub.port (STUB_PORT).
cd "$(dirname "$0")/.." && exec mvn -q test-compile exec:java -Dexec.mainClass=com.raltalor.purple.stub.StubServer \
  -Dexec.classpathScope=test -Dstub.port="${STUB_PORT:-8089}"
