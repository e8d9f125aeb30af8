#!/usr/bin/env bash
# Run by the build (pom.xml): puts the aars' classes in target/classes, makes R and the resource apk
# with aapt, and writes the WeChat plugin's sources from node_modules as Cordova's plugin install does.
set -e
res='-S src/main/res'
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  [ ! -d "$dir/res" ] || res="$res -S $dir/res"
done
# Debian's aapt 1 refuses <id name="…"/>.
sed -i 's/<id name=/<item type="id" name=/' target/aar/*/res/values/values.xml
out=target/generated-sources/app
mkdir -p $out
aapt package -f -m --auto-add-overlay $res -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J $out -F target/resources.ap_ \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
wechat=node_modules/cordova-plugin-wechat/src/android
mkdir -p $out/com/welnevan/hdb/HDBApp/wxapi $out/xu/li/cordova/wechat
sed 's/^package __PACKAGE_NAME__;/package com.welnevan.hdb.HDBApp.wxapi;/' $wechat/EntryActivity.java \
  > $out/com/welnevan/hdb/HDBApp/wxapi/EntryActivity.java
cp $wechat/Wechat.java $wechat/Util.java $out/xu/li/cordova/wechat/
