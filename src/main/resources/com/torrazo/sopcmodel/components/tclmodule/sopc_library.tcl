# Loaded into every component interpreter. "package require -exact sopc VERSION" in a script sets
# its package version through sopc::set_package_version.
foreach sopc_version {9.0 9.1 10.0 10.1} {
    package ifneeded sopc $sopc_version "sopc::set_package_version $sopc_version; package provide sopc $sopc_version"
}
unset sopc_version
