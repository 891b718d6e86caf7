/*
 * Stand-in for Chaquopy's PyObject (com.chaquo.python): a module, or the str() of a result.
 * callAttr runs the module's function in a child /usr/bin/python3. A Java object among the
 * arguments becomes a Python object whose method calls come back as JSON lines over the child's
 * pipes and run on the Java object while the function runs. A Python exception comes back as a
 * RuntimeException from callAttr.
 */
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class PyObject {
    private static final String RUNNER = String.join("\n",
        "import importlib, json, os, sys",
        "canal = os.fdopen(os.dup(1), 'w', encoding='utf-8')",
        "os.dup2(2, 1)",
        "def enviar(msg):",
        "    canal.write(json.dumps(msg) + '\\n'); canal.flush()",
        "class ObjetoJava:",
        "    def __init__(self, indice): self._indice = indice",
        "    def __getattr__(self, nome):",
        "        def chamar(*args):",
        "            enviar({'objeto': self._indice, 'metodo': nome, 'args': list(args)})",
        "            return json.loads(sys.stdin.readline()).get('valor')",
        "        return chamar",
        "pedido = json.loads(sys.argv[1])",
        "args = [ObjetoJava(i) if i in pedido['java'] else a for i, a in enumerate(pedido['args'])]",
        "try:",
        "    enviar({'resultado': str(getattr(importlib.import_module(pedido['modulo']), pedido['funcao'])(*args))})",
        "except BaseException as e:",
        "    enviar({'erro': type(e).__name__ + ': ' + str(e)})");

    private final Python python;
    private final String module;
    private final String text;

    PyObject(Python python, String module, String text) {
        this.python = python;
        this.module = module;
        this.text = text;
    }

    public PyObject callAttr(String name, Object... args) {
        try {
            JSONArray values = new JSONArray();
            JSONArray javaObjects = new JSONArray();
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                boolean plain = arg == null || arg instanceof String || arg instanceof Number || arg instanceof Boolean;
                values.put(plain ? JSONObject.wrap(arg) : JSONObject.NULL);
                if (!plain) javaObjects.put(i);
            }
            String request = new JSONObject().put("modulo", module).put("funcao", name)
                .put("args", values).put("java", javaObjects).toString();
            // Every call starts a new python3 and imports the module afresh, so module globals
            // never last from one call to the next, unlike Chaquopy, which imports a module once
            // in one interpreter.
            File source = new File(PyObject.class.getResource("/" + module + ".py").toURI()).getParentFile();
            ProcessBuilder builder = new ProcessBuilder("/usr/bin/python3", "-c", RUNNER, request)
                .redirectError(ProcessBuilder.Redirect.INHERIT);
            builder.environment().put("HOME", python.home.getAbsolutePath());
            builder.environment().put("PYTHONPATH", source.getAbsolutePath());
            builder.environment().put("PYTHONDONTWRITEBYTECODE", "1");
            Process process = builder.start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                 Writer out = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
                String line;
                while ((line = in.readLine()) != null) {
                    JSONObject message = new JSONObject(line);
                    // The result keeps only the str() of the value, so None comes back as the text
                    // "None", where Chaquopy's callAttr returns null for None and otherwise a
                    // PyObject for the object itself.
                    if (message.has("resultado")) return new PyObject(python, null, message.getString("resultado"));
                    // Chaquopy throws PyException here; this gives a plain RuntimeException
                    // holding the Python type name and message.
                    if (message.has("erro")) throw new RuntimeException(message.getString("erro"));
                    Object result = invoke(args[message.getInt("objeto")], message.getString("metodo"), message.getJSONArray("args"));
                    out.write(new JSONObject().put("valor", JSONObject.wrap(result)).toString() + "\n");
                    out.flush();
                }
            } finally {
                process.destroy();
            }
            throw new RuntimeException("python3 ended with code " + process.waitFor() + " and no result");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object invoke(Object target, String name, JSONArray args) throws Exception {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < args.length(); i++) values.add(args.isNull(i) ? null : args.get(i));
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == values.size()) {
                return method.invoke(target, values.toArray());
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    @Override
    public String toString() {
        return text;
    }
}
