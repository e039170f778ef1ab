#!/usr/bin/env python3
"""Finds which sources compile: builds with EXCLUDES, adds every file the compiler names in an error
to EXCLUDES, and builds again until the build is green. Each round's errors go to BUILD_DIR/errors-N.txt.

    build/fixpoint.py EXCLUDES [BUILD_DIR] [--kotlin-only]

With --kotlin-only it leaves out failing Kotlin files only and stops once javac runs, so that the last
errors file holds the errors of every Java file at once.
"""
import os, re, subprocess, sys

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
excludes = os.path.abspath([a for a in sys.argv[1:] if a != '--kotlin-only'][0])
kotlin_only = '--kotlin-only' in sys.argv
args = [a for a in sys.argv[1:] if a != '--kotlin-only']
build_dir = os.path.abspath(args[1] if len(args) > 1 else os.path.join(root, 'target'))
src = os.path.join(root, 'src/main/java')
pattern = re.compile(re.escape(os.path.join(build_dir, 'sources')) + r'/(\S+?\.(?:kt|java))\b')

for round_no in range(1, 100):
    r = subprocess.run(['mvn', '-q', '-o', 'compile', '-Dbuild.dir=' + build_dir, '-Dexcludes.file=' + excludes],
                       cwd=root, capture_output=True, text=True)
    log = r.stdout + r.stderr
    open(os.path.join(build_dir, f'errors-{round_no}.txt'), 'w').write(log)
    failing = sorted({m.group(1) for m in pattern.finditer(log)})
    if r.returncode == 0:
        print(f'round {round_no}: green')
        break
    if kotlin_only:
        failing = [f for f in failing if f.endswith('.kt')]
        if not failing:
            print(f'round {round_no}: Kotlin compiles; the Java errors are in {build_dir}/errors-{round_no}.txt')
            break
    if not failing:
        sys.stderr.write(log[-5000:])
        sys.exit(f'round {round_no}: the build failed with no source named; see {build_dir}/errors-{round_no}.txt')
    print(f'round {round_no}: {len(failing)} files left out: ' + ' '.join(failing), flush=True)
    current = [l.strip() for l in open(excludes) if l.strip()]
    open(excludes, 'w').write('\n'.join(sorted(set(current) | set(failing))) + '\n')
