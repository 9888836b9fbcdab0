#!/bin/bash
# Starts the scripting workbench; builds the product folder first when it is missing.
# Needs a display (headless: xvfb-run -a ./run.sh). The user's scripts are kept under the
# workspace folder given by ASE_DATA (default: ./workspace). Extra arguments go to the launcher.
here=$(cd "$(dirname "$0")" && pwd)
P=$here/brilato.ase.product/target/product
if [ ! -f "$P/configuration/config.ini" ]; then
  (cd "$here" && mvn -B -q install -DskipTests) || exit 1
fi
export GDK_BACKEND=x11
exec java -Dorg.eclipse.swt.internal.gtk.disablePrinting=true \
  -jar "$P"/plugins/org.eclipse.equinox.launcher-1.6.400.jar -framework org.eclipse.osgi-3.18.400.jar \
  -configuration "$P/configuration" -data "${ASE_DATA:-$here/workspace}" -user "$here/workspace/.user" \
  -consoleLog -clearPersistedState "$@"
