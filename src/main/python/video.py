"""Motor de download do Zalvirio (modo MP4): baixa com o yt-dlp, numa pasta video-... dentro da
pasta do app, a melhor faixa de vídeo até a altura pedida e a melhor faixa de áudio, ou um só
arquivo com as duas quando o site não as separa.
"""
import shutil
import tempfile

import yt_dlp

from zalvirio import (Cancelado, caminho_baixado, enviar, falha, opcoes, pasta_do_app,
                      resultado)


def so_video(f):
    return f.get("vcodec") not in (None, "none") and f.get("acodec") == "none"


def so_audio(f):
    return f.get("acodec") not in (None, "none") and f.get("vcodec") == "none"


def baixar_video(url, callback, altura_maxima):
    enviar(callback, etapa="preparando")
    pasta = tempfile.mkdtemp(prefix="video-", dir=pasta_do_app())
    parciais = set()

    def baixar(info, formato, nome, faixa):
        modelo = "%s/%s.%%(ext)s" % (pasta, nome)
        with yt_dlp.YoutubeDL(opcoes(callback, parciais, modelo, formato, faixa)) as ydl:
            # Sem a escolha anterior (requested_formats), que o yt-dlp baixaria no lugar desta.
            limpo = {k: v for k, v in info.items() if not k.startswith("requested_")}
            return ydl.process_ie_result(limpo, download=True)

    try:
        with yt_dlp.YoutubeDL(opcoes(callback, parciais, "", None)) as ydl:
            info = ydl.extract_info(url, download=False)
        if callback.isCancellationRequested():
            raise Cancelado()
        formatos = info.get("formats") or []
        videos = [f for f in formatos if so_video(f) and (f.get("height") or 0) <= altura_maxima]
        audios = [f for f in formatos if so_audio(f)]
        if videos and audios:
            # O yt-dlp ordena os formatos do pior para o melhor.
            video = baixar(info, videos[-1]["format_id"], "video", "vídeo")
            audio = baixar(info, audios[-1]["format_id"], "audio", "áudio")
            caminho_audio = caminho_baixado(audio)
        else:
            video = baixar(info, "best[height<=%d]/best" % altura_maxima, "video", "vídeo")
            caminho_audio = ""
    except Exception as erro:
        shutil.rmtree(pasta, ignore_errors=True)
        return falha(callback, erro)
    enviar(callback, etapa="download_concluido")
    return resultado(info, caminho_baixado(video), caminho_audio=caminho_audio,
                     resolucao=video.get("height") or 0)
