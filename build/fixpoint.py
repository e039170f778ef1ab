#!/usr/bin/env python3
"""Finds which sources compile: builds with EXCLUDES, adds every file the compiler names in an error
to EXCLUDES, and builds again until the build is green. Each round's errors go to BUILD_DIR/errors-N.txt.

    build/fixpoint.py EXCLUDES [BUILD_DIR]
"""
import os, re, subprocess, sys

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
excludes = os.path.abspath(sys.argv[1])
build_dir = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else os.path.join(root, 'target'))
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
    if not failing:
        sys.stderr.write(log[-5000:])
        sys.exit(f'round {round_no}: the build failed with no source named; see {build_dir}/errors-{round_no}.txt')
    print(f'round {round_no}: {len(failing)} files left out: ' + ' '.join(failing), flush=True)
    current = [l.strip() for l in open(excludes) if l.strip()]
    open(excludes, 'w').write('\n'.join(sorted(set(current) | set(failing))) + '\n')
