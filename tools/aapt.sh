#!/usr/bin/env bash
# Packs the resources into target/resources.ap_ for Robolectric and writes com.zaltero.libvoip.R,
# each resource pinned to the id it has in the committed com.zaltero.wqzsClient.R.
set -e
fw=$1
rjava=src/main/java/com/zaltero/wqzsClient/R.java
sym=target/aapt-sym; pub=target/aapt-pub; gen=target/generated-sources/r
rm -rf $sym $pub $gen
mkdir -p $sym $pub/values $gen
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$fw" -J $sym --output-text-symbols $sym 2>&1
awk 'FNR == NR {
        if ($4 == "class") type = $5
        else if ($4 == "int" && index($5, "=")) { split($5, a, /[=;]/); id[type " " a[1]] = a[2] }
        next
     }
     FNR == 1 { print "<resources>" }
     $1 == "int" {
        if (!(($2 " " $3) in id)) { print "missing from R.java: " $2 " " $3 > "/dev/stderr"; bad = 1; next }
        if ($2 == "id") print "  <item type=\"id\" name=\"" $3 "\"/>"
        print "  <public type=\"" $2 "\" name=\"" $3 "\" id=\"" id[$2 " " $3] "\"/>"
     }
     END { print "</resources>"; exit bad }' $rjava $sym/R.txt > $pub/values/public.xml
aapt package -f -M src/main/AndroidManifest.xml -S $pub -S src/main/res --auto-add-overlay -I "$fw" \
    -F target/resources.ap_ --custom-package com.zaltero.libvoip -J $gen 2>&1
