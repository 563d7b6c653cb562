/*
 * Runs a small line-based script language for each game object, one call per object per frame.
 * runScript copies the object's position, rotation, scale, vertical velocity and the touch state
 * into shared variable maps under "self.*" and similar keys. executeBlock walks the lines, handles
 * brace blocks and function calls, and passes every other line to executeCommand. Commands and
 * conditions read values through eval and evalExpr. When the script finishes, runScript writes the
 * "self.*" values back onto the object. Script variables, timers, run-once flags and function
 * ranges stay in the maps between frames.
 */
package com.yourname.effectnode;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GameScriptEngine {
    private GameEngine gameEngine;
    /**
     * Holds numeric script variables for all objects in one map; the "self.*" keys are overwritten
     * before each object's run, while any other name a script assigns is visible to every object's
     * script.
     */
    private Map<String, Float> vars = new HashMap<>();
    /**
     * Holds the TOUCH flag and the run-once markers; eval also looks condition text up here.
     */
    private Map<String, Boolean> boolVars = new HashMap<>();
    /**
     * Maps per-object function keys to a "start,end" line range.
     */
    private Map<String, String> strVars = new HashMap<>();
    private Map<String, Integer> intVars = new HashMap<>();
    /**
     * Elapsed seconds per "every" block, keyed by object identity, header hash and body start
     * line.
     */
    private Map<String, Float> timers = new HashMap<>();
    private float globalTime = 0;
    /**
     * Starts at -1 so that the first frame counter seen is taken as a new frame.
     */
    private int lastFrame = -1;

    public GameScriptEngine(GameEngine engine) { this.gameEngine = engine; }

    /**
     * A script with a null or empty body leaves the object untouched and does not advance
     * globalTime.
     */
    public void runScript(GameObject go, float dt) {
        if (go.scriptCode == null || go.scriptCode.isEmpty()) return;
        if (gameEngine.frameCounter != lastFrame) { // script time moves once a frame, not once an object
            lastFrame = gameEngine.frameCounter;
            globalTime += dt;
        }
        vars.put("dt", dt);
        vars.put("time", globalTime);
        vars.put("self.x", go.posX);
        vars.put("self.y", go.posY);
        vars.put("self.z", go.posZ);
        vars.put("self.rx", go.rotX);
        vars.put("self.ry", go.rotY);
        vars.put("self.rz", go.rotZ);
        vars.put("self.sx", go.scaleX);
        vars.put("self.sy", go.scaleY);
        vars.put("self.sz", go.scaleZ);
        vars.put("self.vy", go.velocityY);
        boolVars.put("TOUCH", gameEngine.touchActive);
        vars.put("TOUCH_X", gameEngine.touchTargetX);
        vars.put("TOUCH_Z", gameEngine.touchTargetZ);

        // If a line throws, the remaining lines are skipped, but the write-back below still runs,
        // so changes made before the failing line are kept.
        try {
            String[] lines = go.scriptCode.split("\n");
            executeBlock(go, lines, 0, lines.length, dt);
        } catch (Exception e) {
            Log.e("SCRIPT", go.name + " line : " + e.getMessage());
        }

        // The second argument is only the fallback; because the keys were all set above, each
        // field takes whatever value the script left under its key.
        go.posX = getFloat("self.x", go.posX);
        go.posY = getFloat("self.y", go.posY);
        go.posZ = getFloat("self.z", go.posZ);
        go.rotX = getFloat("self.rx", go.rotX);
        go.rotY = getFloat("self.ry", go.rotY);
        go.rotZ = getFloat("self.rz", go.rotZ);
        go.scaleX = getFloat("self.sx", go.scaleX);
        go.scaleY = getFloat("self.sy", go.scaleY);
        go.scaleZ = getFloat("self.sz", go.scaleZ);
        go.velocityY = getFloat("self.vy", go.velocityY);
    }

    /**
     * Runs lines from start up to but not including end; a range holds a block body without its
     * closing brace.
     */
    private int executeBlock(GameObject go, String[] lines, int start, int end, float dt) {
        int i = start;
        while (i < end) {
            String line = lines[i].trim();
            // Blank lines and lines starting with "//" or "#" are comments.
            if (line.isEmpty() || line.startsWith("//") || line.startsWith("#")) { i++; continue; }

            if (line.endsWith("{")) {
                String header = line.substring(0, line.length() - 1).trim();
                int blockStart = i + 1;
                int depth = 1;
                i++;
                // Skip to the matching closing brace
                while (i < end && depth > 0) {
                    String l = lines[i].trim();
                    if (l.equals("}")) depth--;
                    else if (l.endsWith("{")) depth++;
                    i++;
                }
                int blockEnd = i - 1;

                if (header.startsWith("if ")) {
                    String cond = header.substring(3).trim();
                    if (eval(cond)) executeBlock(go, lines, blockStart, blockEnd, dt);
                } else if (header.startsWith("while ")) {
                    String cond = header.substring(6).trim();
                    int safety = 0;
                    while (eval(cond) && safety++ < 10000) executeBlock(go, lines, blockStart, blockEnd, dt);
                } else if (header.startsWith("repeat ")) {
                    // The count is truncated to an int, so "repeat 2.9" runs twice, and zero or a
                    // negative count runs nothing.
                    int count = (int) evalExpr(header.substring(7).trim());
                    for (int r = 0; r < count; r++) executeBlock(go, lines, blockStart, blockEnd, dt);
                } else if (header.equals("forever")) {
                    executeBlock(go, lines, blockStart, blockEnd, dt); // the script itself runs every frame
                } else if (header.startsWith("every ")) {
                    float interval = evalExpr(header.substring(6).trim());
                    // The start line is part of the key, so two identical headers in one script
                    // keep separate timers.
                    String timerKey = "timer_" + System.identityHashCode(go) + "_" + header.hashCode() + "_" + blockStart;
                    Float timer = timers.get(timerKey);
                    if (timer == null) timer = 0f;
                    timer += dt;
                    // The timer is reset to zero rather than reduced by the interval, so extra
                    // time is dropped. For example, with interval 0.5 and dt 0.2 the timer reads
                    // 0.2, 0.4, then 0.6, the body runs on that third frame, and the count starts
                    // again from 0.
                    if (timer >= interval) {
                        executeBlock(go, lines, blockStart, blockEnd, dt);
                        timer = 0f;
                    }
                    timers.put(timerKey, timer);
                } else if (header.equals("once")) {
                    String onceKey = "once_" + System.identityHashCode(go) + "_" + header.hashCode() + "_" + blockStart;
                    // The marker is stored before the body runs and is never removed, so the block
                    // runs at most once for each object for as long as this engine lives.
                    if (!boolVars.containsKey(onceKey)) {
                        boolVars.put(onceKey, true);
                        executeBlock(go, lines, blockStart, blockEnd, dt);
                    }
                } else if (header.startsWith("function ")) {
                    // Remember the body's line range as "start,end"
                    String funcName = header.substring(9).split("\\(")[0].trim();
                    // Defining a function only records its range; the body does not run here. A
                    // call above the definition finds nothing on the first frame but works on
                    // later frames, because the entry persists.
                    strVars.put("func_" + System.identityHashCode(go) + "_" + funcName, blockStart + "," + blockEnd);
                }
                continue;
            }

            // A call reruns the stored range against the same lines array. The line then also
            // falls through to executeCommand, which does nothing for a bare "name()" line.
            if (line.endsWith("()")) {
                String funcName = line.substring(0, line.length() - 2).trim();
                String funcData = strVars.get("func_" + System.identityHashCode(go) + "_" + funcName);
                if (funcData != null) {
                    String[] parts = funcData.split(",");
                    int fs = Integer.parseInt(parts[0]);
                    int fe = Integer.parseInt(parts[1]);
                    executeBlock(go, lines, fs, fe, dt);
                }
            }

            executeCommand(go, line, dt);
            i++;
        }
        return i;
    }

    private void executeCommand(GameObject go, String line, float dt) {
        // Commands are split on whitespace, so each argument must be a single token with no
        // spaces, such as "move x speed*2".
        String[] parts = line.split("\\s+");
        if (parts.length == 0) return;
        String cmd = parts[0].toLowerCase();

        switch (cmd) {
            case "var":
            case "let":
                if (parts.length >= 3 && parts[1].equals("=")) {
                    // With "var = 5" the value is stored under the key "var" itself.
                    vars.put(parts[0], evalExpr(line.substring(line.indexOf("=") + 1)));
                } else if (line.contains("=")) {
                    // For "var speed = 3", parts[1] is "speed", so this branch runs: the name
                    // becomes "speed" once "var " is removed, and the value is 3.
                    String name = line.substring(0, line.indexOf("=")).trim()
                        .replace("var ", "").replace("let ", "");
                    String val = line.substring(line.indexOf("=") + 1).trim();
                    vars.put(name, evalExpr(val));
                }
                break;
            case "set":
                if (line.contains("=")) {
                    // Index 4 skips "set ", so "set hp = hp - 1" assigns under "hp".
                    String name = line.substring(4, line.indexOf("=")).trim();
                    vars.put(name, evalExpr(line.substring(line.indexOf("=") + 1)));
                }
                break;
            case "move":
                if (parts.length >= 3) {
                    // Movement amounts are units per second and are scaled by dt. For example,
                    // "move forward 2" at dt 0.016 lowers z by 0.032. Forward means negative z.
                    float val = evalExpr(parts[2]) * dt;
                    switch (parts[1].toLowerCase()) {
                        case "x": vars.put("self.x", getFloat("self.x",0)+val); break;
                        case "y": vars.put("self.y", getFloat("self.y",0)+val); break;
                        case "z": vars.put("self.z", getFloat("self.z",0)+val); break;
                        case "forward": vars.put("self.z", getFloat("self.z",0)-val); break;
                        case "back": vars.put("self.z", getFloat("self.z",0)+val); break;
                        case "left": vars.put("self.x", getFloat("self.x",0)-val); break;
                        case "right": vars.put("self.x", getFloat("self.x",0)+val); break;
                        case "up": vars.put("self.y", getFloat("self.y",0)+val); break;
                        case "down": vars.put("self.y", getFloat("self.y",0)-val); break;
                    }
                }
                break;
            case "goto":
                if (parts.length >= 3) {
                    // Unlike move, goto sets absolute coordinates with no dt scaling, and z
                    // changes only when a fourth token is given.
                    vars.put("self.x", evalExpr(parts[1]));
                    vars.put("self.y", evalExpr(parts[2]));
                    if (parts.length >= 4) vars.put("self.z", evalExpr(parts[3]));
                }
                break;
            case "rotate":
                if (parts.length >= 3) {
                    // Rotation, like move, is a rate per second.
                    float val = evalExpr(parts[2]) * dt;
                    switch (parts[1].toLowerCase()) {
                        case "x": vars.put("self.rx", getFloat("self.rx",0)+val); break;
                        case "y": vars.put("self.ry", getFloat("self.ry",0)+val); break;
                        case "z": vars.put("self.rz", getFloat("self.rz",0)+val); break;
                    }
                }
                break;
            case "scale":
                if (parts.length >= 3) {
                    float val = evalExpr(parts[2]);
                    switch (parts[1].toLowerCase()) {
                        case "x": vars.put("self.sx", val); break;
                        case "y": vars.put("self.sy", val); break;
                        case "z": vars.put("self.sz", val); break;
                        case "all": vars.put("self.sx", val); vars.put("self.sy", val); vars.put("self.sz", val); break;
                    }
                }
                break;
            case "jump":
                // With no argument, jump sets the vertical velocity to 10.
                vars.put("self.vy", parts.length >= 2 ? evalExpr(parts[1]) : 10f);
                break;
            case "gravity":
                go.gravityScale = parts.length >= 2 ? evalExpr(parts[1]) : 1f;
                break;
            case "color":
                if (parts.length >= 4) {
                    // Colour arguments are taken on a 0-255 scale and divided by 255, while alpha
                    // below is stored as given.
                    go.model.colorR = evalExpr(parts[1]) / 255f;
                    go.model.colorG = evalExpr(parts[2]) / 255f;
                    go.model.colorB = evalExpr(parts[3]) / 255f;
                }
                break;
            case "alpha":
                if (parts.length >= 2)
                    go.model.colorA = evalExpr(parts[1]);
                break;
            case "hide":
                go.model.visible = false;
                break;
            case "show":
                go.model.visible = true;
                break;
            case "toggle":
                go.model.visible = !go.model.visible;
                break;
            case "follow":
                if (parts.length >= 3) {
                    String tag = parts[1];
                    float speed = evalExpr(parts[2]) * dt;
                    // Every object whose tag matches pulls this one in turn. Each step is capped
                    // at the remaining distance, so it never overshoots, and it stops within 0.1
                    // units, where the direction would be unstable.
                    for (GameObject t : gameEngine.gameObjects) {
                        if (t.tag != null && t.tag.equals(tag)) {
                            float dx = t.posX - getFloat("self.x",0);
                            float dz = t.posZ - getFloat("self.z",0);
                            float dist = (float) Math.sqrt(dx*dx + dz*dz);
                            if (dist > 0.1f) {
                                vars.put("self.x", getFloat("self.x",0) + (dx/ dist) * Math.min(speed, dist));
                                vars.put("self.z", getFloat("self.z",0) + (dz/ dist) * Math.min(speed, dist));
                            }
                        }
                    }
                }
                break;
            case "flee":
                if (parts.length >= 3) {
                    String tag = parts[1];
                    float speed = evalExpr(parts[2]) * dt;
                    for (GameObject t : gameEngine.gameObjects) {
                        if (t.tag != null && t.tag.equals(tag)) {
                            float dx = getFloat("self.x",0) - t.posX;
                            float dz = getFloat("self.z",0) - t.posZ;
                            float dist = (float) Math.sqrt(dx*dx + dz*dz);
                            if (dist > 0.1f) {
                                // Unlike follow, the step here is not capped; the object always
                                // moves the full speed times dt away.
                                vars.put("self.x", getFloat("self.x",0) + (dx/dist) * speed);
                                vars.put("self.z", getFloat("self.z",0) + (dz/dist) * speed);
                            }
                        }
                    }
                }
                break;
            case "lookat":
                if (parts.length >= 2) {
                    String tag = parts[1];
                    for (GameObject t : gameEngine.gameObjects) {
                        if (t.tag != null && t.tag.equals(tag)) {
                            float dx = t.posX - getFloat("self.x",0);
                            float dz = t.posZ - getFloat("self.z",0);
                            // atan2(dx, dz) makes 0 degrees face +z. For example, a target at dx =
                            // 1, dz = 0 gives 90 degrees. If several objects match the tag, the
                            // last one wins.
                            vars.put("self.ry", (float) Math.toDegrees(Math.atan2(dx, dz)));
                        }
                    }
                }
                break;
            case "touchmove":
                if (gameEngine.touchActive) {
                    // Defaults to 10 units per second and uses the same capped, 0.1-threshold step
                    // as follow, toward the touch point on the XZ plane.
                    float speed = (parts.length >= 2 ? evalExpr(parts[1]) : 10f) * dt;
                    float selfX = getFloat("self.x", 0);
                    float selfZ = getFloat("self.z", 0);
                    float dx = gameEngine.touchTargetX - selfX;
                    float dz = gameEngine.touchTargetZ - selfZ;
                    float dist = (float) Math.sqrt(dx*dx + dz*dz);
                    Log.d("TOUCHMOVE", 
                        "touch=(" + gameEngine.touchTargetX + "," + gameEngine.touchTargetZ + 
                        ") self=(" + selfX + "," + selfZ + ") dist=" + dist);
                    if (dist > 0.1f) {
                        vars.put("self.x", selfX + (dx/dist) * Math.min(speed, dist));
                        vars.put("self.z", selfZ + (dz/dist) * Math.min(speed, dist));
                    }
                }
                break;
            case "destroy":
                // The object is removed from the engine's list and its model is detached. Lines
                // after destroy still run on the maps, and runScript still writes the values back
                // to this object.
                go.velocityY = -999;
                gameEngine.gameObjects.remove(go);
                gameEngine.removeModel(go.model);
                break;
            case "log": case "print":
                // The message is the text after the first space. A leading quote makes the first
                // and last characters be dropped.
                String msg = line.substring(line.indexOf(" ") + 1);
                if (msg.startsWith("\"")) msg = msg.substring(1, msg.length()-1);
                Log.d("SCRIPT", go.name + ": " + msg);
                break;
            case "wait":
                break;
            case "stop":
                gameEngine.isPlaying = false;
                break;
            default:
                // A plain "name = expr" line is an assignment. The name is the trimmed text before
                // the first "=".
                if (line.contains("=") && !line.startsWith("if") && !line.startsWith("while")) {
                    String name = line.substring(0, line.indexOf("=")).trim();
                    String val = line.substring(line.indexOf("=") + 1).trim();
                    vars.put(name, evalExpr(val));
                }
                break;
        }
    }

    /**
     * Checks run in this order: literals, flag variables (TOUCH is among them), then comparison
     * operators. Two-character operators are tested first so ">=" is not split by ">". Equality
     * allows a 0.001 tolerance, so "hp == 3" is true for 3.0005. Unknown text is false.
     */
    private boolean eval(String cond) {
        cond = cond.trim();
        if (cond.equals("true") || cond.equals("TRUE")) return true;
        if (cond.equals("false") || cond.equals("FALSE")) return false;

        if (boolVars.containsKey(cond)) return boolVars.get(cond);

        if (cond.equals("TOUCH")) return gameEngine.touchActive;

        if (cond.contains(">=")) { String[] p=cond.split(">="); return evalExpr(p[0])>=evalExpr(p[1]); }
        if (cond.contains("<=")) { String[] p=cond.split("<="); return evalExpr(p[0])<=evalExpr(p[1]); }
        if (cond.contains("!=")) { String[] p=cond.split("!="); return Math.abs(evalExpr(p[0])-evalExpr(p[1]))>0.001f; }
        if (cond.contains("==")) { String[] p=cond.split("=="); return Math.abs(evalExpr(p[0])-evalExpr(p[1]))<0.001f; }
        if (cond.contains(">")) { String[] p=cond.split(">"); return evalExpr(p[0])>evalExpr(p[1]); }
        if (cond.contains("<")) { String[] p=cond.split("<"); return evalExpr(p[0])<evalExpr(p[1]); }
        if (cond.contains(" is ")) {
            String[] p=cond.split(" is ");
            // "name is tag" compares the tag of the first object with that name; a missing object
            // or null tag compares as the empty string.
            return goTag(p[0].trim()).equals(p[1].trim());
        }
        return false;
    }

    private String goTag(String name) {
        for (GameObject go : gameEngine.gameObjects)
            if (go.name.equals(name)) return go.tag != null ? go.tag : "";
        return "";
    }

    private float evalExpr(String expr) {
        expr = expr.trim();
        // Empty text, quoted strings and any unrecognised name all evaluate to 0, so a misspelled
        // variable reads as 0 rather than failing.
        if (expr.isEmpty()) return 0;

        if (expr.startsWith("\"") && expr.endsWith("\"")) return 0;

        try { return Float.parseFloat(expr); } catch (NumberFormatException e) {}

        // Variables are looked up before operators are split, so a stored name such as "self.x" is
        // found whole.
        if (vars.containsKey(expr)) return vars.get(expr);

        switch (expr.toUpperCase()) {
            case "PI": return 3.14159f;
            case "TAU": return 6.28318f;
            case "E": return 2.71828f;
        }

        // Split on the rightmost top-level operator, additive first, then multiplicative
        int depth = 0;
        // Scanning from the right and splitting at the last top-level operator makes chains
        // left-associative. For example, "10-3-2" splits into "10-3" and "2", giving 5. The i > 0
        // test keeps a leading sign from being read as subtraction. Because "+" and "-" are
        // handled before "*" and "/", "2+3*4" gives 2 + 12 = 14.
        for (int i = expr.length()-1; i >= 0; i--) {
            char c = expr.charAt(i);
            // Scanning right to left, ")" raises the depth and "(" lowers it, so operators inside
            // brackets are skipped.
            if (c == ')') depth++;
            if (c == '(') depth--;
            if (depth == 0) {
                if (c == '+' && i>0) return evalExpr(expr.substring(0,i)) + evalExpr(expr.substring(i+1));
                if (c == '-' && i>0) return evalExpr(expr.substring(0,i)) - evalExpr(expr.substring(i+1));
            }
        }
        depth = 0;
        for (int i = expr.length()-1; i >= 0; i--) {
            char c = expr.charAt(i);
            if (c == ')') depth++;
            if (c == '(') depth--;
            if (depth == 0) {
                if (c == '*') return evalExpr(expr.substring(0,i)) * evalExpr(expr.substring(i+1));
                // Division by zero gives 0 instead of infinity.
                if (c == '/') { float d = evalExpr(expr.substring(i+1)); return d!=0 ? evalExpr(expr.substring(0,i))/d : 0; }
            }
        }

        // Unary minus is handled only after no binary operator was found, so "-x" negates the
        // value of x.
        if (expr.startsWith("-")) return -evalExpr(expr.substring(1));

        // a function call is the whole expression once no operator stands outside brackets
        if (expr.startsWith("sin(")) return (float) Math.sin(evalExpr(extractArg(expr,"sin")));
        if (expr.startsWith("cos(")) return (float) Math.cos(evalExpr(extractArg(expr,"cos")));
        if (expr.startsWith("abs(")) return Math.abs(evalExpr(extractArg(expr,"abs")));
        if (expr.startsWith("sqrt(")) return (float) Math.sqrt(evalExpr(extractArg(expr,"sqrt")));
        if (expr.startsWith("random(")) {
            String arg = extractArg(expr,"random");
            if (arg.contains(",")) {
                String[] p=arg.split(",");
                float min=evalExpr(p[0]), max=evalExpr(p[1]);
                // random(a,b) returns a value in [a, b), and random(n) returns a value in [0, n).
                return min + (float)Math.random()*(max-min);
            }
            return (float)Math.random()*evalExpr(arg);
        }

        // A fully bracketed expression is unwrapped and evaluated again.
        if (expr.startsWith("(") && expr.endsWith(")")) return evalExpr(expr.substring(1,expr.length()-1));
        return 0;
    }

    private String extractArg(String expr, String func) {
        // The argument spans from the first "(" to the last ")", so nested calls such as
        // "sin(abs(x))" keep their inner brackets. Anything malformed yields "0".
        int start = expr.indexOf("(")+1;
        int end = expr.lastIndexOf(")");
        if (start>0 && end>start) return expr.substring(start,end).trim();
        return "0";
    }

    private float getFloat(String key, float defaultVal) {
        return vars.containsKey(key) ? vars.get(key) : defaultVal;
    }
}
