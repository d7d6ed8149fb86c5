// Entry of the bundled app, named by manifest.json; the engine runs it first.
export default function main() {}
