"""Motor de download do Zalvirio (modo MP3): baixa o melhor áudio de um link com o yt-dlp.

O app chama testar_download_audio(url, callback) pelo Chaquopy. O callback recebe o progresso
em JSON por onProgress e é consultado por isCancellationRequested durante o download.
"""
import json
import os

import yt_dlp


class Cancelado(Exception):
    """Interrompe o yt-dlp quando o app pede o cancelamento."""


def pasta_do_app():
    # O Chaquopy define HOME como a pasta de arquivos do app.
    return os.path.expanduser("~")


def enviar(callback, **dados):
    callback.onProgress(json.dumps(dados))


def gancho_de_progresso(callback, parciais, faixa=None):
    def gancho(d):
        if d.get("tmpfilename"):
            parciais.add(d["tmpfilename"])
        if callback.isCancellationRequested():
            raise Cancelado()
        if d.get("status") != "downloading":
            return
        total = d.get("total_bytes") or d.get("total_bytes_estimate") or 0
        baixado = d.get("downloaded_bytes") or 0
        dados = {
            "etapa": "download",
            "percentual": baixado * 100.0 / total if total else 0,
            "baixado_bytes": baixado,
            "total_bytes": int(total),
            "velocidade_bytes": d.get("speed") or 0,
        }
        if d.get("eta") is not None:
            dados["eta_segundos"] = int(d["eta"])
        if faixa:
            dados["faixa"] = faixa
        enviar(callback, **dados)

    return gancho


def opcoes(callback, parciais, modelo, formato, faixa=None):
    return {
        "format": formato,
        "outtmpl": modelo,
        "noplaylist": True,
        "quiet": True,
        "no_warnings": True,
        "noprogress": True,
        "progress_hooks": [gancho_de_progresso(callback, parciais, faixa)],
    }


def caminho_baixado(info):
    return info["requested_downloads"][0]["filepath"]


def resultado(info, caminho, **extras):
    return json.dumps({
        "sucesso": True,
        "caminho": caminho,
        "titulo": info.get("title") or "",
        "canal": info.get("channel") or info.get("uploader") or "",
        "thumbnail": info.get("thumbnail") or "",
        "duracao": int(info.get("duration") or 0),
        **extras,
    })


def falha(callback, erro):
    if isinstance(erro, Cancelado) or callback.isCancellationRequested():
        return json.dumps({"cancelado": True})
    return json.dumps({"sucesso": False, "erro": str(erro)})


def testar_download_audio(url, callback):
    enviar(callback, etapa="preparando")
    parciais = set()
    modelo = os.path.join(pasta_do_app(), "%(id)s.%(ext)s")
    try:
        with yt_dlp.YoutubeDL(opcoes(callback, parciais, modelo, "bestaudio/best")) as ydl:
            info = ydl.extract_info(url, download=True)
    except Exception as erro:
        for parcial in parciais:
            if os.path.exists(parcial):
                os.remove(parcial)
        return falha(callback, erro)
    enviar(callback, etapa="download_concluido")
    return resultado(info, caminho_baixado(info))
